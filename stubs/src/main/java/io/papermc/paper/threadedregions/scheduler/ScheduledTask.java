// Stand-in for the Folia API: the task handed to Folia scheduler callbacks.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
