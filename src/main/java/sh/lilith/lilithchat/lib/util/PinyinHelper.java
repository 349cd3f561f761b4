package sh.lilith.lilithchat.lib.util;

/** Index letters of names, through pinyin4j. */
public class PinyinHelper {
    /**
     * The upper-case first letter of a Chinese character's pinyin, a Latin letter upper-cased, and
     * anything else unchanged.
     */
    public static char getFirstLetter(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return Character.toUpperCase(c);
        }
        String[] pinyins = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
            return Character.toUpperCase(pinyins[0].charAt(0));
        }
        return c;
    }
}
