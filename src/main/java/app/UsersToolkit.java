/*
 * Filters an in-memory list of users, either by exact id or by partial knowledge of pin and
 * password, where every asked position must hold the given character.
 */
package app;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class UsersToolkit {

    /**
     * Every user with an equal id is returned, so the list is empty when none match.
     */
    public static LinkedList<User> getUserWithId(LinkedList<User> users, String id) {
        LinkedList<User> matchingUsers = new LinkedList<>();
        for(User user : users) {
            if(user.getId().equals(id))
                matchingUsers.add(user);
        }
        return matchingUsers;
    }

    // Positions are 1-based, as they are asked; password characters come in lower case
    public static LinkedList<User> getUserByPinAndPassMasks(LinkedList<User> users, HashMap<Integer, Integer> pinMap,
                                                            HashMap<Integer, Character> passMap) {
        LinkedList<User> matchingUsers = new LinkedList<>();
        for(User user : users) {
            // Both masks must match; an empty mask matches any secret.
            if(matchesMask(user.getPin(), pinMap) && matchesMask(user.getPassword().toLowerCase(), passMap))
                matchingUsers.add(user);
        }
        return matchingUsers;
    }

    /**
     * Each entry maps a position to its expected character. String.valueOf lets an Integer 2 match
     * the character '2': pin 1234 with {2→2, 4→4} matches. A position outside 1 to the length
     * fails.
     */
    private static boolean matchesMask(String secret, Map<Integer, ?> mask) {
        for(Map.Entry<Integer, ?> entry : mask.entrySet()) {
            int position = entry.getKey();
            if(position < 1 || position > secret.length() || !String.valueOf(secret.charAt(position - 1)).equals(String.valueOf(entry.getValue())))
                return false;
        }
        return true;
    }
}
