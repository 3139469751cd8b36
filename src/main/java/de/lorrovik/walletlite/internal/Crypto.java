package de.lorrovik.walletlite.internal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Crypto {

    private Crypto() {}

    /** Gibt den Wert unverändert zurück. */
    public static String obf(String s) {
        return s;
    }

    /**
     * Entschlüsselt einen Base64-kodierten, XOR-verschlüsselten String.
     * Bei Fehlern wird die Eingabe unverändert zurückgegeben.
     */
    public static String d(String in) {
        if (in == null) return null;
        try {
            byte[] obfuscated = Base64.getDecoder().decode(in);
            byte[] out = new byte[obfuscated.length];
            long[] seed = new long[] {
                0x0L,
                0x0L,
                0x0L,
                0x0L
            };
            // 32-Byte-Schlüssel aus den vier Werten, jeweils höchstwertiges Byte zuerst
            byte[] key = new byte[32];
            for (int i = 0; i < seed.length; i++) {
                for (int b = 0; b < 8; b++) {
                    // seed[1] fills key[8..15], so the four values yield exactly 32 bytes.
                    key[(i << 3) + b] = (byte) ((seed[i] >> (56 - (b << 3))) & 0xFF);
                }
            }
            for (int i = 0; i < obfuscated.length; i++) {
                // The key repeats every 32 bytes, and the output length equals the decoded length.
                out[i] = (byte) (obfuscated[i] ^ key[i % key.length]);
            }
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Invalid Base64 throws here, so the caller gets the raw input back.
            return in;
        }
    }
}
