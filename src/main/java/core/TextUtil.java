/*
 * Builds alternate spellings of names and scores how closely a query matches a name, allowing for
 * spellings that differ in doubled vowels, h after consonants and vowel swaps. normalize removes
 * case and accents first. phoneticKey then folds a string into a sound-alike key, and
 * cachedPhoneticKey stores those keys in the shared phoneticCache for nameSimilarity, which
 * combines several edit-distance scores over the keys. phoneticVariants returns a bounded list of
 * alternate spellings for lookups, built from per-word variant lists through the add, select and
 * truncate helpers. containmentScore ranks plain text containment in fixed tiers.
 */
package core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextUtil {

    /**
     * Maps an exact input string to its phoneticKey result; cachedPhoneticKey reads and writes it
     * under the class lock and empties it completely once it holds more than 50000 entries.
     */
    public static final HashMap phoneticCache = new HashMap<>();

    /**
     * Appends a variant unless it is null, empty or already present; the linear contains keeps
     * insertion order, which matters because entries 1 and 2 of a word's list are later picked as
     * its preferred variants.
     */
    public static void addIfAbsent(String variant, ArrayList unique) {
        if (variant != null && !variant.isEmpty() && !unique.contains(variant)) {
            unique.add(variant);
        }
    }

    /**
     * Like addIfAbsent but trims first and also rejects the unchanged input skeleton, so the
     * caller's own spelling never comes back as a variant; a blank candidate such as the empty
     * truncation string is dropped.
     */
    public static void addTrimmedIfAbsent(ArrayList unique, String candidate, String fullSkeleton) {
        if (candidate == null) return;
        candidate = candidate.trim();
        if (!candidate.isEmpty() && !candidate.equals(fullSkeleton) && !unique.contains(candidate)) {
            unique.add(candidate);
        }
    }

    /**
     * Returns a copy whose last word is cut to three characters when there are at least two words
     * and that word is longer than three, e.g. [raj, kumar] becomes [raj, kum]; the input list is
     * not modified and a one-word list comes back as is.
     */
    public static ArrayList truncateLastPart(List list) {
        ArrayList result = new ArrayList(list);
        if (result.size() > 1 && ((String) result.get(result.size() - 1)).length() > 3) {
            result.set(result.size() - 1, ((String) result.get(result.size() - 1)).substring(0, 3));
        }
        return result;
    }

    /**
     * Folds a string into a sound-alike key of lower-case ASCII letters and digits separated by
     * single spaces, with runs of spelled-out single letters joined, common digraphs reduced and
     * repeated characters collapsed; for example "Shree Krishna" gives "sri krisna".
     */
    public static String phoneticKey(String str) {
        str = normalize(str).replace("&", " and ").replaceAll("[^a-z0-9]+", " ").trim();

        // Joins letters typed one per word, so "a b c" becomes "abc" and initials written with
        // spaces match initials written together.
        Matcher m = Pattern.compile("\\b(?:[a-z0-9] )+[a-z0-9]\\b").matcher(str);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, m.group().replace(" ", ""));
        m.appendTail(sb);
        str = sb.toString();

        // Order matters: chh and ch are parked as the upper-case marker C so the later c-to-k rule
        // leaves them alone, then C turns back into c; ck is folded before c for the same reason,
        // and repeats are collapsed only at the end so doublings produced by earlier rules are
        // caught too.
        str = str.replace("chh", "C")
                .replace("ch", "C")
                .replace("sh", "s")
                .replace("ph", "f")
                .replace("kh", "k")
                .replace("gh", "g")
                .replace("dh", "d")
                .replace("th", "t")
                .replace("bh", "b")
                .replace("jh", "j")
                .replace("ck", "k")
                .replace("q", "k")
                .replace("c", "k")
                .replace("C", "c")
                .replace("w", "v")
                .replace("z", "j")
                .replace("x", "ks")
                .replace("aa", "a")
                .replace("ee", "i")
                .replace("oo", "u")
                .replace("ou", "u")
                .replaceAll("ai|ae|ay|ei|ey", "e")
                .replaceAll("y\\b", "i")
                .replaceAll("(.)\\1+", "$1");

        return str;
    }

    /**
     * Synchronized because the shared HashMap is not thread-safe. When the map exceeds 50000
     * entries it is cleared before the new key is stored, which bounds memory at the cost of
     * rebuilding the cache from empty.
     */
    public static synchronized String cachedPhoneticKey(String normalized) {

        String key = (String) phoneticCache.get(normalized);
        if (key != null) return key;
        key = phoneticKey(normalized);
        if (phoneticCache.size() > 50000) phoneticCache.clear();
        phoneticCache.put(normalized, key);
        return key;
    }

    /**
     * Builds one phrase by taking entry variantIndex from each word's list and falling back to the
     * list's last entry when the list is shorter; every list from phoneticVariants holds at least
     * the raw word, so an entry always exists.
     */
    public static ArrayList selectVariantAt(int variantIndex, ArrayList partVariants) {
        ArrayList result = new ArrayList();
        for (Iterator it = partVariants.iterator(); it.hasNext(); ) {
            List variants = (List) it.next();
            result.add((String) variants.get(Math.min(variantIndex, variants.size() - 1)));
        }
        return result;
    }

    /**
     * Lower-cases with the root locale so the result does not depend on the device language,
     * decomposes with NFKD and drops the combining marks U+0300 to U+036F, so José becomes jose;
     * letters that do not decompose are kept.
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD).replaceAll("[\\u0300-\\u036f]", "");
    }

    /**
     * Returns at most variantLimit alternate spellings and never the input's own normalized form.
     * Each of the first six words gets an ordered list of one-word variants that starts with the
     * word itself, and phrases are then assembled from those lists in a fixed priority; a single
     * word takes its own path that ends with prefix truncations.
     */
    public static List phoneticVariants(int variantLimit, String name) {
        String fullSkeleton = normalize(name).replaceAll("[^a-z0-9]+", " ").trim();
        ArrayList unique = new ArrayList();
        // A name with no ASCII letters or digits, such as one made only of punctuation, yields an
        // empty list.
        if (fullSkeleton.isEmpty()) return unique;

        String[] parts = fullSkeleton.split(" ");
        String[] partsLimited = Arrays.copyOf(parts, Math.min(6, parts.length));

        // Rejoin the first six words
        StringBuilder sb = new StringBuilder();
        if (partsLimited.length > 0) {
            sb.append(partsLimited[0]);
            for (int i = 1; i < partsLimited.length; i++) {
                sb.append(" ");
                sb.append(partsLimited[i]);
            }
        }
        // addTrimmedIfAbsent rejects this six-word skeleton rather than fullSkeleton, so for
        // longer names the shortened six-word form is never offered either.
        String fullSkeletonFixed = sb.toString();

        ArrayList partVariants = new ArrayList();
        for (int partIndex = 0; partIndex < partsLimited.length; partIndex++) {
            String p = partsLimited[partIndex];
            // Entry 0 is the raw word, followed by each rule's output in the order below; a rule
            // that leaves the word unchanged is dropped as a duplicate, so entry 1 comes from the
            // first rule that actually applies.
            ArrayList v = new ArrayList();
            v.add(p);
            String pa = p;
            // Position between the last two distinct consonants (not before 'h' or 'y')
            int firstVowel = p.length() - 2;
            while (true) {
                if (firstVowel <= 0) {
                    firstVowel = -1;
                    break;
                }
                char keep = p.charAt(firstVowel);
                char insertPoint = p.charAt(firstVowel + 1);
                if ("aeiou".indexOf(keep) >= 0 || "aeiou".indexOf(insertPoint) >= 0 || keep == insertPoint || "hy".indexOf(insertPoint) >= 0) {
                    --firstVowel;
                } else {
                    firstVowel++;
                    break;
                }
            }

            // Find the last single 'a'
            int lastVowelInsert = -1;
            char c;
            // Scans from the end for an a with no a on either side; the loop ends at -1 when there
            // is none, and an a at index 0 is later excluded by the greater-than-zero test. For
            // santosh this gives 1.
            for (lastVowelInsert = p.length() - 1; lastVowelInsert >= 0; --lastVowelInsert) {
                c = p.charAt(lastVowelInsert);
                if (c == 97 &&
                        (lastVowelInsert == 0 || p.charAt(lastVowelInsert - 1) != 97) &&
                        (lastVowelInsert + 1 >= p.length() || p.charAt(lastVowelInsert + 1) != 97)) {
                    break;
                }
            }

            // Vowel normalization
            addIfAbsent(p.replace("aa", "a")
                    .replace("ee", "i")
                    .replace("oo", "u"), v);

            // Diphthong normalization
            addIfAbsent(p.replaceAll("ae|ay|ei|ey", "ai"), v);
            // Final vowel variants
            addIfAbsent(p.replaceAll("ey$", "ay"), v);
            addIfAbsent(p.replaceAll("ay$", "ey"), v);

            // Insert 'a' between the last two consonants
            if (p.length() >= 4 && firstVowel > 0) {
                pa = p.substring(0, firstVowel) + "a" + p.substring(firstVowel);
                addIfAbsent(pa, v);
            }

            // Replace first 'i' before consonant with 'ee'
            pa = p.replaceFirst("i([^aeiou])", "ee$1");
            addIfAbsent(pa, v);

            // Double the last single 'a'
            if (lastVowelInsert > 0) {
                // The single a is replaced by aa, so santosh becomes saantosh.
                pa = p.substring(0, lastVowelInsert) + "aa" + p.substring(lastVowelInsert + 1);
                addIfAbsent(pa, v);
            }

            // Replace first isolated 'a' with 'aa' (excluding start)
            pa = p.replaceFirst("([^aeiou])a([^aeiou]|$)", "$1aa$2");
            addIfAbsent(pa, v);

            // Replace first 'j' with 'z'
            pa = p.replaceFirst("j", "z");
            addIfAbsent(pa, v);
            // Invert replace first 'z' with 'j'
            pa = p.replaceFirst("z", "j");
            addIfAbsent(pa, v);

            // Replace first 'f' with 'ph'
            pa = p.replaceFirst("([^p])f", "$1ph");
            // Applied on top of the first rewrite, so a word can gain ph both inside and at its
            // start, e.g. fof becomes phoph.
            pa = pa.replaceFirst("^f", "ph");
            addIfAbsent(pa, v);

            // Replace 'ph' with 'f' globally
            pa = p.replace("ph", "f");
            addIfAbsent(pa, v);

            // Diphthong swap: oi → io, ie → ei
            pa = p.replaceFirst("oi", "io");
            // Both swaps go into one variant, so a word containing both oi and ie gets the two
            // changes together.
            pa = pa.replaceFirst("ie", "ei");
            addIfAbsent(pa, v);

            // Final 'er' → 'ar'
            pa = p.replaceAll("er$", "ar");
            addIfAbsent(pa, v);

            // Invert replace last 'ar' with 'er'
            pa = p.replaceAll("ar$", "er");
            addIfAbsent(pa, v);

            // Insert 'e' between the last two consonants
            if (p.length() >= 4 && firstVowel > 0) {
                pa = p.substring(0, firstVowel) + "e" + p.substring(firstVowel);
                addIfAbsent(pa, v);
            }

            // Replace 'd' of the last syllable with 'dh'
            pa = p.replaceFirst("d([aeiou][^d]*)$", "dh$1");
            addIfAbsent(pa, v);

            // Double the consonant before the final vowel
            pa = p.replaceFirst("([bdgkmnpt])([aeiou][^aeiou]*)$", "$1$1$2");
            addIfAbsent(pa, v);

            // Replace "ng" at end with "ngh"
            pa = p.replaceAll("ng$", "ngh");
            addIfAbsent(pa, v);

            // Global 'aa' → 'a', 'ai' → 'ae', 'oo' → 'u'
            pa = p.replace("aa", "a");
            addIfAbsent(pa, v);

            pa = p.replace("ai", "ae");
            addIfAbsent(pa, v);

            pa = p.replace("oo", "u");
            addIfAbsent(pa, v);

            // Replace first 'u' with 'oo'
            pa = p.replaceFirst("u", "oo");
            addIfAbsent(pa, v);

            // Add 'h' after first b/d/g/k/t at start
            pa = p.replaceFirst("^([bdgkt])(?!h)", "$1h");
            addIfAbsent(pa, v);

            // Remove first 'h' after b/d/g/k/t at start
            pa = p.replaceFirst("^([bdgkt])h", "$1");
            addIfAbsent(pa, v);

            // Phonetic substitutions
            pa = p.replace("w", "v");
            addIfAbsent(pa, v);

            pa = p.replace("v", "w");
            addIfAbsent(pa, v);

            pa = p.replace("sh", "s");
            addIfAbsent(pa, v);

            // Remove repeated characters (aa → a, ll → l)
            pa = p.replaceAll("(.)\\1", "$1");
            addIfAbsent(pa, v);

            partVariants.add(v);
        }

        // A lone word reserves slots for its prefix truncations: two when it has at least seven
        // letters and the limit exceeds three, otherwise one.
        if (partsLimited.length == 1) {
            String single = partsLimited[0];
            int budget = 1;

            if (single.length() >= 7 && variantLimit > 3) {
                budget = 2;
            }

            List variants = (List) partVariants.get(0);
            // Takes variants from entry 1 up to the budgeted count. For santosh with variantLimit
            // 5 the budget is 2, so at most three variants are taken, then santo and sant are
            // added, five in all.
            for (int k = 1; k < Math.min(variants.size(), variantLimit - budget + 1); k++) {
                addTrimmedIfAbsent(unique, (String) variants.get(k), fullSkeletonFixed);
            }

            while (unique.size() > variantLimit - budget) unique.remove(unique.size() - 1);

            // Truncation logic
            String truncation = "";
            // A five-letter prefix for words over five letters and four letters for words of
            // exactly five; shorter words get an empty string, which addTrimmedIfAbsent discards.
            if (single.length() > 5) {
                truncation = single.substring(0, 5);
            } else if (single.length() > 4) {
                truncation = single.substring(0, 4);
            }

            addTrimmedIfAbsent(unique, truncation, fullSkeletonFixed);

            if (budget == 2) {
                addTrimmedIfAbsent(unique, single.substring(0, 4), fullSkeletonFixed);
            }

            // When the list is over the limit, a subList view of unique is returned rather than a
            // copy.
            return unique.size() > variantLimit ? unique.subList(0, variantLimit) : unique;
        }

        // Variation 1: second variant of every word
        ArrayList skeletonV1 = selectVariantAt(1, partVariants);
        StringBuilder sb1 = new StringBuilder();
        Iterator it1 = skeletonV1.iterator();
        if (it1.hasNext()) {
            sb1.append((CharSequence) it1.next());
            while (it1.hasNext()) sb1.append(" ").append((CharSequence) it1.next());
        }
        addTrimmedIfAbsent(unique, sb1.toString(), fullSkeletonFixed);

        // Variation 2: second variants for all but the last word, last word raw
        ArrayList skeletonV2 = selectVariantAt(1, partVariants);
        // Copies the prefix out of the subList so that appending the raw last word cannot change
        // skeletonV2, which is reused for the truncated phrase below.
        List modified = new ArrayList(skeletonV2.subList(0, skeletonV2.size() - 1));
        modified.add(partsLimited[partsLimited.length - 1]);
        sb = new StringBuilder();
        Iterator it = modified.iterator();
        if (it.hasNext()) {
            sb.append((CharSequence) it.next());
            while (it.hasNext()) sb.append(" ").append((CharSequence) it.next());
        }
        addTrimmedIfAbsent(unique, sb.toString(), fullSkeletonFixed);

        // Then one phrase per word that has a variant, changing only that word, so raj kumar
        // yields one phrase with only raj changed and another with only kumar changed.
        for (int i = 0; i < partsLimited.length; i++) {
            if (((List) partVariants.get(i)).size() > 1) {
                ArrayList softened = new ArrayList(Arrays.asList(partsLimited));
                softened.set(i, ((List) partVariants.get(i)).get(1));
                StringBuilder sb2 = new StringBuilder();
                Iterator it2 = softened.iterator();
                if (it2.hasNext()) {
                    sb2.append((CharSequence) it2.next());
                    while (it2.hasNext()) sb2.append(" ").append((CharSequence) it2.next());
                }
                addTrimmedIfAbsent(unique, sb2.toString(), fullSkeletonFixed);
            }
        }

        // Variation 3: Truncated last primary
        ArrayList truncated = truncateLastPart(skeletonV2);
        StringBuilder truncMid = new StringBuilder();
        Iterator it3 = truncated.iterator();
        if (it3.hasNext()) {
            truncMid.append((CharSequence) it3.next());
            while (it3.hasNext()) truncMid.append(" ").append((CharSequence) it3.next());
        }
        addTrimmedIfAbsent(unique, truncMid.toString(), fullSkeletonFixed);

        // Variation 4: Raw words, last one truncated
        ArrayList allRawTrunc = truncateLastPart(Arrays.asList(partsLimited));
        StringBuilder trunRaw = new StringBuilder();
        Iterator it4 = allRawTrunc.iterator();
        if (it4.hasNext()) {
            trunRaw.append((CharSequence) it4.next());
            while (it4.hasNext()) trunRaw.append(" ").append((CharSequence) it4.next());
        }
        addTrimmedIfAbsent(unique, trunRaw.toString(), fullSkeletonFixed);

        // Variation 5: Longest raw (first occurrence if tie)
        int longestIdx = -1;
        // Picks the longest word of at least four letters; the strict comparison keeps the
        // earliest of equal lengths, and -1 means every word is shorter than four.
        for (int j = 0; j < partsLimited.length; j++) {
            if (partsLimited[j].length() >= 4 && (longestIdx < 0 || partsLimited[j].length() > partsLimited[longestIdx].length())) {
                longestIdx = j;
            }
        }
        if (longestIdx >= 0) {
            List lv = (List) partVariants.get(longestIdx);
            // Adds its raw form and up to three of its variants as single-word candidates.
            for (int k = 0; k < Math.min(4, lv.size()); k++) {
                addTrimmedIfAbsent(unique, (String) lv.get(k), fullSkeletonFixed);
            }
            // Then adds the first variant that contains an e missing from the raw word; if that
            // variant is already present it is skipped, and the search still ends.
            Iterator ek = lv.iterator();
            while (ek.hasNext()) {
                String vv = (String) ek.next();
                if (vv.contains("e") && !partsLimited[longestIdx].contains("e")) {
                    addTrimmedIfAbsent(unique, vv, fullSkeletonFixed);
                    break;
                }
            }
        }

        // Variation 6: Third-level phonetic
        ArrayList thirdLevel = selectVariantAt(2, partVariants);
        StringBuilder lvl3 = new StringBuilder();
        Iterator it5 = thirdLevel.iterator();
        if (it5.hasNext()) {
            lvl3.append((CharSequence) it5.next());
            while (it5.hasNext()) lvl3.append(" ").append((CharSequence) it5.next());
        }
        addTrimmedIfAbsent(unique, lvl3.toString(), fullSkeletonFixed);

        // Remove the last item while hitting the limit
        while (unique.size() >= variantLimit) unique.remove(unique.size() - 1);

        // Longest truncation
        if (longestIdx >= 0) {
            // The trim just above left at most variantLimit minus one entries, keeping this slot
            // for the longest word's prefix; for a word of exactly four letters the prefix is
            // empty and the slot stays unused.
            String longest = partsLimited[longestIdx];
            String longTrunc = "";
            if (longest.length() > 5) {
                longTrunc = longest.substring(0, 5);
            } else if (longest.length() > 4) {
                longTrunc = longest.substring(0, 4);
            }
            addTrimmedIfAbsent(unique, longTrunc, fullSkeletonFixed);
        }

        return unique.size() > variantLimit ? unique.subList(0, variantLimit) : unique;
    }

    /**
     * Returns 1 minus the edit distance divided by the longer length, so kitten and sitting,
     * distance 3 over 7, score about 0.571; equal strings score 1, and the both-empty check avoids
     * dividing by zero.
     */
    public static double levenshteinSimilarity(String a, String b) {
        if (a.isEmpty() && b.isEmpty()) return 1.0;
        if (a.equals(b)) return 1.0;
        int dist = 0;
        if (a.isEmpty()) {
            dist = b.length();
        } else if (b.isEmpty()) {
            dist = a.length();
        } else {
            // Keeps only two rows of the edit table, so memory grows with b alone; each cell takes
            // the cheapest of deletion, insertion or substitution at cost one, or a match at cost
            // zero.
            int[] prev = new int[b.length() + 1];
            int[] curr = new int[b.length() + 1];
            for (int j = 0; j <= b.length(); j++) prev[j] = j;
            for (int i = 1; i <= a.length(); i++) {
                curr[0] = i;
                for (int j = 1; j <= b.length(); j++) {
                    curr[j] = Math.min(Math.min(prev[j] + 1, curr[j - 1] + 1),
                            prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                }
                // Swapping instead of copying leaves the row just filled in prev, which is why the
                // distance is read from prev after the loop.
                int[] tmp = prev;
                prev = curr;
                curr = tmp;
            }
            dist = prev[b.length()];
        }
        return 1.0 - (double) dist / Math.max(a.length(), b.length());
    }

    /**
     * Scores from 0 to 1 on phonetic keys and takes the best of several signals, so one strong
     * match is enough: whole-key edit similarity, a length-weighted token blend, a query-prefix
     * match, exact presence of every query word, and a consonant comparison.
     */
    public static double nameSimilarity(String queryNorm, String nameNorm) {
        String qKey = cachedPhoneticKey(queryNorm);
        String nKey = cachedPhoneticKey(nameNorm);
        // A string with no letters or digits has an empty key and scores 0 against anything.
        if (qKey.isEmpty() || nKey.isEmpty()) return 0.0;
        if (qKey.equals(nKey)) return 1.0;

        double qkScore = levenshteinSimilarity(qKey.replace(" ", ""), nKey.replace(" ", ""));
        String[] qParts = qKey.split(" ");
        String[] nParts = nKey.split(" ");
        double totalLen = 0;
        double totalUsageScore = 0;
        for (String qPart : qParts) {
            double bestStringScore = 0;
            for (String nPart : nParts) {
                double strLS;
                // A query token of three or more letters that begins a name token scores between
                // 0.85 and 1 by coverage; keys ram and rames give coverage 0.6, so 0.85 plus 0.09
                // makes 0.94. Shorter tokens use edit similarity instead.
                if (nPart.startsWith(qPart) && qPart.length() >= 3) {
                    double coverage = (double) qPart.length() / nPart.length();
                    strLS = 0.85 + coverage * 0.15;
                } else {
                    strLS = levenshteinSimilarity(qPart, nPart);
                }
                bestStringScore = Math.max(bestStringScore, strLS);
            }
            // Weighting by token length lets long query words count for more in the average than
            // short ones.
            totalUsageScore += qPart.length() * bestStringScore;
            totalLen += qPart.length();
        }
        double tokenUsageScore = totalLen == 0 ? 0 : (totalUsageScore / totalLen);

        // Counts name tokens, not query tokens, that some query token matches at 0.75 similarity
        // or as a prefix, giving the share of the name the query accounts for.
        int qPresentInNCount = 0;
        for (String nPart : nParts) {
            for (String qPart : qParts) {
                if (levenshteinSimilarity(qPart, nPart) >= 0.75 || (qPart.length() >= 3 && nPart.startsWith(qPart))) {
                    qPresentInNCount++;
                    break;
                }
            }
        }
        double qPresentInN = (double) qPresentInNCount / nParts.length;

        double prefixScore = 0.0;
        String qNoSpaces = qKey.replace(" ", "");
        String nNoSpaces = nKey.replace(" ", "");
        if (qNoSpaces.length() >= 4) {
            // Compares the query with the equally long start of the name, so a partial query of
            // four or more characters can score up to 0.92.
            prefixScore = levenshteinSimilarity(qNoSpaces, nNoSpaces.substring(0, Math.min(nNoSpaces.length(), qNoSpaces.length()))) * 0.92;
        }

        double allWordsScore = 0.0;
        boolean allContained = true;
        List nList = Arrays.asList(nParts);
        for (String qp : qParts) {
            if (!nList.contains(qp)) allContained = false;
        }
        // Exact presence of every query word gives a flat 0.95, however many extra words the name
        // has.
        if (allContained) allWordsScore = 0.95;

        double skeletonScore = 0.0;
        // Consonant skeletons: strip vowels and spaces
        String qSkeleton = qKey.replaceAll("[aeiou ]", "");
        String nSkeleton = nKey.replaceAll("[aeiou ]", "");
        // Consonants alone are compared once the query skeleton has four letters; from six letters
        // on, the name skeleton's prefix of the same length also counts at 0.97, and the result is
        // scaled by 0.9.
        if (qSkeleton.length() >= 4) {
            skeletonScore = levenshteinSimilarity(qSkeleton, nSkeleton);
            if (qSkeleton.length() >= 6) {
                skeletonScore = Math.max(skeletonScore, levenshteinSimilarity(qSkeleton, nSkeleton.substring(0, Math.min(nSkeleton.length(), qSkeleton.length()))) * 0.97);
            }
            skeletonScore *= 0.9;
        }

        // The weights 0.15, 0.25 and 0.6 sum to 1, keeping the blend between 0 and 1; the maxima
        // below let any stronger single signal replace it, and the final min caps the result at 1.
        double structuredBaseScore = (qPresentInN * 0.15) + ((qkScore * 0.25) + (tokenUsageScore * 0.6));

        double finalScore = structuredBaseScore;
        finalScore = Math.max(finalScore, qkScore);
        finalScore = Math.max(finalScore, prefixScore);
        finalScore = Math.max(finalScore, allWordsScore);
        finalScore = Math.max(finalScore, skeletonScore);

        return Math.min(1.0, finalScore);
    }

    /**
     * Ranks how the normalized query sits inside the normalized name, from 3.0 for equality down
     * to 0.5 when it is not found; an empty query scores 0. Unlike phoneticKey this keeps any
     * Unicode letter or digit. For the name Raj Kumar, kum scores 1.5 and raj scores 2.0; a prefix
     * need not end a word, so rajesh also gives raj 2.0.
     */
    public static double containmentScore(String name, String query) {
        String normName = normalize(name).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        String normQuery = normalize(query).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        if (normQuery.isEmpty()) return 0;
        if (normName.equals(normQuery)) return 3.0; // Exact match
        if (normName.startsWith(normQuery)) return 2.0; // Starts with phrase
        // The leading space makes only matches that start a word count here; a match that starts
        // inside a word falls through to 1.0.
        if ((" " + normName).contains(" " + normQuery)) return 1.5; // Word boundary match
        if (normName.contains(normQuery)) return 1.0; // Substring anywhere
        return 0.5;
    }

}
