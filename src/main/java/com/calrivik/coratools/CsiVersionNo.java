/*
 * Parses a version string such as "1.3.13" into a list of integer parts and orders versions part
 * by part. A version whose parts match the start of a longer one counts as older.
 */
package com.calrivik.coratools;

import java.util.ArrayList;
import java.util.List;

public class CsiVersionNo implements Comparable<CsiVersionNo> {

    private List<Integer> versions;

    public CsiVersionNo() {
        this.versions = new ArrayList<Integer>();
    }

    public CsiVersionNo(String s) {
        this.versions = new ArrayList<Integer>();
        this.parse(s);
    }

    /**
     * Digits build a token, and each space, '.' or ',' ends it. Other characters are skipped, so
     * "1a2" yields [12]. A separator with no pending token, as in "1..2", returns false and keeps
     * only the parts read so far ([1]).
     */
    public boolean parse(String s) {
        boolean rtn = true;
        StringBuilder token = new StringBuilder();

        this.versions.clear();
        for (int i = 0; (i < s.length()) && rtn; ++i) {
            char ch = s.charAt(i);
            if (Character.isDigit(ch))
                token.append(ch);
            else if (Character.isSpaceChar(ch) || (ch == '.') || (ch == ',')) {
                if (token.length() > 0) {
                    this.versions.add(Integer.parseInt(token.toString()));
                    token.delete(0, token.length());
                } else
                    rtn = false;
            }
        }
        if (rtn && (token.length() > 0))
            this.versions.add(Integer.parseInt(token.toString()));
        return rtn;
    }

    @Override
    public int compareTo(CsiVersionNo other) {
        int rtn = 0;

        for (int i = 0; (i < this.versions.size()) && (i < other.versions.size()) && (rtn == 0); ++i) {
            Integer v1 = this.versions.get(i);
            Integer v2 = other.versions.get(i);
            // The result is the difference of the first unequal parts, not just -1 or 1: "1.5"
            // against "1.3" gives 2.
            rtn = v1 - v2;
        }
        // When all shared parts are equal, the version with fewer parts compares as older: "1.3"
        // compared to "1.3.13" returns -1.
        if (rtn == 0) {
            if (other.versions.size() > this.versions.size())
                rtn = -1;
            else if (other.versions.size() < this.versions.size())
                rtn = 1;
        }
        return rtn;
    }
}
