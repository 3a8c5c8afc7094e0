package ru.priberel.otcommerce.core;

public class UrlHistory {
    private String current;
    private String[] entries;

    /**
     * Steps back before reading, so it returns the entry below the latest push. After only the
     * constructor's push, index becomes -1 and the read throws.
     */
    public String pop() {
        index -= 1;
        return entries[index];
    }

    private int index = -1;

    /**
     * At most four entries are kept. Pushes a,b,c,d,e leave a,c,d,e.
     */
    public void push(String url) {
        index += 1;
        // When full, keep the first entry and shift the others down by one
        if (index == 4) {
            entries[1] = entries[2];
            entries[2] = entries[3];
            entries[3] = url;
            index = 3;
        } else {
            entries[index] = url;
        }
    }

    public UrlHistory(String url) {
        current = url;
        entries = new String[9];
        push(url);
    }
}
