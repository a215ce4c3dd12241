/*
 * Splits a string into tokens in one pass. Each Chinese character becomes its own token whose
 * target is its uppercase pinyin. Consecutive Latin letters, or consecutive other characters, are
 * gathered into one token whose source and target are the same text. The pending run is kept in a
 * StringBuilder and flushed through addToken when the type changes.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import java.util.ArrayList;

/**
 * Splits text into tokens: runs of Latin letters (type 1), single Chinese characters with their
 * pinyin (type 2) and runs of other characters (type 3).
 */
public class PinyinHelper {
    private static PinyinHelper instance;

    public static class PinyinToken {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;
    }

    public static synchronized PinyinHelper getInstance() {
        if (instance == null) {
            instance = new PinyinHelper();
        }
        return instance;
    }

    public ArrayList<PinyinToken> getTokens(String input) {
        ArrayList<PinyinToken> tokens = new ArrayList<>();
        // A null input gives an empty list, not an exception.
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        // 0 matches no token type, so the first character always starts a new run.
        int runType = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            String pinyin = PinyinConverter.getInstance().toPinyin(c);
            // Only letters below U+0250 count as LATIN; other letters, digits, spaces and
            // punctuation are UNKNOWN.
            int type = pinyin != null ? PinyinToken.PINYIN
                    : (c < 0x250 && Character.isLetter(c)) ? PinyinToken.LATIN : PinyinToken.UNKNOWN;
            // A Chinese character always flushes the open run, even after another Chinese
            // character. "ab中文" therefore yields the tokens ab, 中 and 文; the flush before 文 finds
            // an empty run and adds nothing.
            if (type != runType || type == PinyinToken.PINYIN) {
                addToken(tokens, run, runType);
                runType = type;
            }
            if (type == PinyinToken.PINYIN) {
                PinyinToken token = new PinyinToken();
                token.type = PinyinToken.PINYIN;
                token.source = String.valueOf(c);
                token.target = pinyin.toUpperCase();
                tokens.add(token);
                runType = 0;
            } else {
                run.append(c);
            }
        }
        // Flushes the last run; input ending in a Chinese character leaves the run empty, so
        // nothing is added.
        addToken(tokens, run, runType);
        return tokens;
    }

    private static void addToken(ArrayList<PinyinToken> tokens, StringBuilder run, int type) {
        if (run.length() == 0) {
            return;
        }
        PinyinToken token = new PinyinToken();
        token.type = type;
        token.source = run.toString();
        token.target = run.toString();
        tokens.add(token);
        run.setLength(0);
    }
}
