package net.sf.peldarel.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jaltator.UnifiedContact;

public class ContactDuplicatesUtil {
    /**
     * Groups contacts by display name and keeps only names with two or more contacts. Each list is
     * sorted by getContactSize() descending, so its first entry is the biggest contact.
     */
    public static Map<String, List<UnifiedContact>> getDuplicateContactsMap(List<UnifiedContact> contactsBigToSmall) {
        // put all contacts in a hash map grouped by display name
        Map<String, List<UnifiedContact>> namesMap = new HashMap<>();
        for (UnifiedContact contact : contactsBigToSmall) {
            String displayName = contact.getDisplayName();
            if (namesMap.containsKey(displayName)) {
                namesMap.get(displayName).add(contact);
            } else {
                List<UnifiedContact> contacts = new ArrayList<>();
                contacts.add(contact);
                namesMap.put(displayName, contacts);
            }
        }
        // remove names having a single contact (only duplicates will remain)
        List<String> duplicateNames = new ArrayList<>(namesMap.keySet());
        for (String name : duplicateNames) {
            List<UnifiedContact> contacts = namesMap.get(name);
            if (contacts.size() < 2) {
                namesMap.remove(name);
            }
        }
        // sort duplicates inside each list big to small
        for (List<UnifiedContact> duplicates : namesMap.values()) {
            Collections.sort(duplicates, new Comparator<UnifiedContact>() {
                public int compare(UnifiedContact contact1, UnifiedContact contact2) {
                    return contact2.getContactSize() - contact1.getContactSize();
                }
            });
        }
        return namesMap;
    }

    /**
     * Returns all duplicates from a name to duplicates map, except the first (biggest) contact of each name.
     *
     * @param duplicateNamesMap Map of duplicate names to list of duplicate contacts with same name.
     * @return List of duplicate contacts
     */
    public static List<UnifiedContact> getDuplicateContactListFromMap(Map<String, List<UnifiedContact>> duplicateNamesMap) {
        // collect all but the first (biggest) contact of each name
        List<UnifiedContact> duplicatesA2Z = new ArrayList<>();
        Set<String> duplicateNames = duplicateNamesMap.keySet();
        for (String name : duplicateNames) {
            List<UnifiedContact> duplicates = duplicateNamesMap.get(name);
            int duplicateCount = duplicates.size();
            for (int i = 1; i < duplicateCount; i++) { // skip the 1st big one
                duplicatesA2Z.add(duplicates.get(i));
            }
        }
        return duplicatesA2Z;
    }
}
