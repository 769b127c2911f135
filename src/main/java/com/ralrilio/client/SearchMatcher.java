/*
 * Case-insensitive text search that treats query and candidates the same way: lowercase with
 * Locale.ROOT and trim, then a compact form with only letters and digits, then tokens that are
 * runs of letters and digits. A query matches when it has no tokens, or its compact form lies
 * inside any candidate's compact form. It also matches when every query token is found in at least
 * one candidate, not necessarily the same one. For example, "Red-Fox" matches "red fox" through
 * the compact "redfox", and "fox red" matches it through its two tokens.
 */
package com.ralrilio.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Case-insensitive search predicate matching a query against candidate strings. */
public final class SearchMatcher {
    private SearchMatcher() {
    }

    /**
     * Compiling once lets one query be checked against many entries without normalizing it again,
     * whereas matches(String, ...) compiles anew on each call.
     */
    public static Query compile(String query) {
        return new Query(query);
    }

    public static boolean matches(String query, String... candidates) {
        return compile(query).matches(candidates);
    }

    public static final class Query {
        private final String normalized;
        private final String compact;
        private final List<String> tokens;

        private Query(String query) {
            this.normalized = normalize(query);
            this.compact = compact(normalized);
            this.tokens = tokenize(normalized);
        }

        /**
         * Emptiness comes from the tokens, so a query of only punctuation such as "--", or a null
         * query, counts as empty and matches everything.
         */
        public boolean isEmpty() {
            return tokens.isEmpty();
        }

        public boolean matches(String... candidates) {
            if (isEmpty()) {
                return true;
            }
            if (candidates == null || candidates.length == 0) {
                return false;
            }

            List<Candidate> prepared = new ArrayList<>(candidates.length);
            for (String candidate : candidates) {
                // Null or blank candidates are ignored; if none remain, a non-empty query fails.
                if (candidate == null || candidate.isBlank()) {
                    continue;
                }
                prepared.add(new Candidate(candidate));
            }
            if (prepared.isEmpty()) {
                return false;
            }

            // The compact pass lets spacing and punctuation differ, so "redfox" finds "Red Fox"
            // before any token is checked.
            if (!compact.isEmpty()) {
                for (Candidate candidate : prepared) {
                    if (candidate.compact.contains(compact)) {
                        return true;
                    }
                }
            }

            // Each query token must be found in some candidate, or the whole query fails.
            for (String token : tokens) {
                boolean found = false;
                for (Candidate candidate : prepared) {
                    if (candidate.matchesToken(token)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class Candidate {
        private final String normalized;
        private final String compact;
        private final List<String> tokens;

        private Candidate(String value) {
            this.normalized = normalize(value);
            this.compact = compact(normalized);
            this.tokens = tokenize(normalized);
        }

        private boolean matchesToken(String queryToken) {
            if (queryToken == null || queryToken.isEmpty()) {
                return true;
            }
            // A token matches if it is a substring of the normalized text, of the compact text or
            // of any single token of the candidate.
            if (normalized.contains(queryToken) || compact.contains(queryToken)) {
                return true;
            }
            for (String token : tokens) {
                if (token.contains(queryToken)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
    }

    private static String compact(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        // Works on code points, so characters outside the Basic Multilingual Plane are kept whole.
        value.codePoints()
                .filter(Character::isLetterOrDigit)
                .forEach(builder::appendCodePoint);
        return builder.toString();
    }

    private static List<String> tokenize(String value) {
        if (value == null || value.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Each character that is not a letter or digit ends the current token, and runs of
        // separators add no empty tokens, so "a--b" gives [a, b].
        value.codePoints().forEach(codePoint -> {
            if (Character.isLetterOrDigit(codePoint)) {
                current.appendCodePoint(codePoint);
            } else if (!current.isEmpty()) {
                out.add(current.toString());
                current.setLength(0);
            }
        });
        if (!current.isEmpty()) {
            out.add(current.toString());
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }
}
