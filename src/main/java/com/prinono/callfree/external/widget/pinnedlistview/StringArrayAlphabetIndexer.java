/*
 * Builds sections in one pass over the names and assumes the list is already sorted, so equal
 * first letters are adjacent; a letter that reappears later starts a second section with the same
 * title. Each section keeps its first and last index, and a parallel array maps every position to
 * its section index. Both lookups are therefore constant time, and out-of-range inputs are clamped
 * instead of throwing.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Sections of an already sorted list of names by their first letter. Each run of names with the
 * same first letter forms one section.
 */
public class StringArrayAlphabetIndexer implements SectionIndexer {

    public static class AlphabetSection {
        private final String title;
        private final int startIndex;
        /**
         * Last index of the section; widened by the constructor as names are added.
         */
        private int endIndex;

        AlphabetSection(String title, int startIndex) {
            this.title = title;
            this.startIndex = startIndex;
            this.endIndex = startIndex;
        }

        public String getTitle() {
            return title;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    private final AlphabetSection[] sections;
    /**
     * Section index for each name position, the same length as the names array.
     */
    private final int[] sectionOfPosition;

    /**
     * @param names the names in list order
     * @param latinLettersOnly true to give names not starting with A-Z the section "#"; false to
     *                         use the upper-cased first character of any script
     */
    public StringArrayAlphabetIndexer(String[] names, boolean latinLettersOnly) {
        List<AlphabetSection> list = new ArrayList<>();
        sectionOfPosition = new int[names == null ? 0 : names.length];
        AlphabetSection current = null;
        for (int i = 0; i < sectionOfPosition.length; i++) {
            String title = titleOf(names[i], latinLettersOnly);
            // A new section starts whenever the title changes. For example, Anna, Bob, Ben, Carl
            // gives A 0-0, B 1-2, C 3-3.
            if (current == null || !current.title.equals(title)) {
                current = new AlphabetSection(title, i);
                list.add(current);
            }
            current.endIndex = i;
            // The newest section is always the current one, so its index is the list size minus
            // one.
            sectionOfPosition[i] = list.size() - 1;
        }
        sections = list.toArray(new AlphabetSection[list.size()]);
    }

    private static String titleOf(String name, boolean latinLettersOnly) {
        // Null, empty or blank names all fall into the "#" section.
        String trimmed = name == null ? "" : name.trim();
        if (TextUtils.isEmpty(trimmed)) {
            return "#";
        }
        String first = trimmed.substring(0, 1).toUpperCase(Locale.getDefault());
        char c = first.charAt(0);
        if (latinLettersOnly) {
            return (c >= 'A' && c <= 'Z') ? first : "#";
        }
        return Character.isLetter(c) ? first : "#";
    }

    @Override
    public Object[] getSections() {
        // Returns a copy typed Object[], so callers cannot change the stored sections.
        return Arrays.copyOf(sections, sections.length, Object[].class);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sections.length == 0) {
            return 0;
        }
        // Clamps into range: with three sections, -1 gives section 0's start and 7 gives section
        // 2's start.
        int index = Math.max(0, Math.min(sectionIndex, sections.length - 1));
        return sections[index].startIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionOfPosition.length == 0) {
            return 0;
        }
        // Clamped the same way, so a position past the end reports the last name's section.
        int index = Math.max(0, Math.min(position, sectionOfPosition.length - 1));
        return sectionOfPosition[index];
    }
}
