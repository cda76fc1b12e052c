/*
 * Keeps a room's items as int arrays and saves them to prefs under keys that start with the room
 * name; the constructor loads them. Lookups compare the leading elements of each entry. unlock and
 * store append whole arrays, and isUnlocked matches every passed element. add, consume and
 * getQuantity treat the slot right after the key as a count.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;

import java.util.Arrays;

public class Storage extends BaseClass {

    // --------------------------------------------------------------------------------------------/

    private Array<int[]> storage;

    private String roomName;

    // --------------------------------------------------------------------------------------------/

    public Storage(Game game, String roomName) {
        super(game);

        storage = new Array<int[]>();

        this.roomName = roomName;

        load();
    }

    // --------------------------------------------------------------------------------------------/

    public void unlock(int... item) { // Set item as unlocked
        // Appends without looking for a match, so repeated calls add duplicates, and lookups find
        // the first one.
        storage.add(item);
    }

    public void store(int... item) { // Store the item
        storage.add(item);
    }

    public void add(int... item) { // Add quantity
        // This compares every element that is passed in, so the caller passes only the key.
        int itemIndex = getIndex(item.length, item);

        if (itemIndex >= 0) {
            // The count sits just after the key: adding (3, 7) to [3, 7, 1] gives [3, 7, 2].
            storage.get(itemIndex)[item.length]++;
        } else {
            // A new key gets one extra slot holding 1, so adding (3, 7) stores [3, 7, 1].
            item = Arrays.copyOf(item, item.length + 1);

            item[item.length - 1] = 1;

            storage.add(item);
        }
    }

    public void consume(int... item) { // Consume quantity
        // The last passed element is left out of the match and only marks where the count is. So
        // consume(3, 7, 0) decrements slot 2 of [3, 7, n].
        int itemIndex = getIndex(item.length - 1, item);

        if (itemIndex >= 0) {
            storage.get(itemIndex)[item.length - 1]--;
        }
    }

    public int getQuantity(int... item) { // Get quantity
        int itemIndex = getIndex(item.length - 1, item);

        // The key must already be stored. For example, getQuantity(3, 7, 0) on [3, 7, 2] returns
        // 2.
        return storage.get(itemIndex)[item.length - 1];
    }

    public boolean isUnlocked(int... item) { // Check if item is unlocked
        return getIndex(item.length, item) > -1;
    }

    // --------------------------------------------------------------------------------------------/

    private int getIndex(int itemsToIterate, int... item) {
        // Returns the first entry whose leading itemsToIterate elements equal those of item, or -1
        // if none match. With zero elements to compare, the first entry matches.
        for (int i = 0; i < storage.size; i++) {
            boolean exists = true;

            for (int j = 0; j < itemsToIterate; j++) {
                if (item[j] != storage.get(i)[j]) {
                    exists = false;
                }
            }

            if (exists) {
                return i;
            }
        }

        return -1;
    }

    // --------------------------------------------------------------------------------------------/

    public void save() {
        // The size is written first so that load knows how many indexed keys to read.
        prefs.putInteger(roomName + "StorageSize", storage.size);

        for (int i = 0; i < storage.size; i++) {
            String s = "";

            int[] item = storage.get(i);

            for (int j = 0; j < item.length; j++) {
                s += item[j];

                if (j < item.length - 1) {
                    s += ",";
                }
            }

            // [3, 7, 2] in room "a" is stored as "3,7,2" under key "a" plus its index.
            prefs.putString(roomName + i, s);
        }
    }

    /**
     * Returns the live list, so changes the caller makes are what save writes.
     */
    public Array<int[]> getStorage() {
        return storage;
    }

    private void load() {
        int size = prefs.getInteger(roomName + "StorageSize");

        for (int i = 0; i < size; i++) {
            String[] itemString = prefs.getString(roomName + i).split(",");

            int[] item = new int[itemString.length];

            for (int j = 0; j < itemString.length; j++) {
                item[j] = Integer.parseInt(itemString[j]);
            }

            storage.add(item);
        }
    }

    // --------------------------------------------------------------------------------------------/

}
