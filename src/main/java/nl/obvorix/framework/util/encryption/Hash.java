/*
 * Mixes a key's hashCode bits with shift-and-xor steps and returns the result as decimal text.
 */
package nl.obvorix.framework.util.encryption;

public class Hash {
    private Hash()
    {
    }

    public static String hash(String key)
    {
        return Integer.toString(hash(key.hashCode()));
    }

    public static int hash(int h)
    {
        h ^= (h >>> 20) ^ (h >>> 12);

        return h ^ (h >>> 7) ^ (h >>> 4);
    }
}
