/*
 * Compares only the initial char, so contacts that share an initial tie at 0, and '#' sorts after
 * every other initial.
 */
package sh.lilith.lilithchat.pojo;

import java.util.Comparator;

/** Orders contacts by initial, A to Z, with '#' last. */
public class ContactComparator implements Comparator<ContactItem> {
    @Override
    public int compare(ContactItem a, ContactItem b) {
        if (a.initial == b.initial) {
            return 0;
        }
        if (a.initial == '#') {
            return 1;
        }
        if (b.initial == '#') {
            return -1;
        }
        return a.initial < b.initial ? -1 : 1;
    }
}
