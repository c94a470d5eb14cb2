/*
 * Compares version strings by their leading run of digits and dots, padding the shorter list with
 * zeros. A trailing non-numeric suffix only breaks ties, and a suffixed version counts as older.
 */
package org.zalbevik.plugin.utils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Numeric MAJOR.MINOR.PATCH comparison without a full semver library.
 */
public final class SemanticVersionComparator {

	private SemanticVersionComparator() {}

	/**
	 * @return true if versionA is strictly older than versionB
	 */
	public static boolean isStrictlyOlder(@Nonnull String versionA, @Nonnull String versionB) {
		List<Integer> partsA = parseVersionParts(versionA);
		List<Integer> partsB = parseVersionParts(versionB);
		int max = Math.max(partsA.size(), partsB.size());
		for (int i = 0; i < max; i++) {
			int a = i < partsA.size() ? partsA.get(i) : 0;
			int b = i < partsB.size() ? partsB.get(i) : 0;
			if (a != b) {
				// Example: 1.2 against 1.2.1 compares 0 with 1 at index 2 and returns true. 1.2
				// against 1.2.0 never differs and goes on to the suffix check.
				return a < b;
			}
		}
		// Same numeric core: prerelease (e.g. -SNAPSHOT) sorts before release
		boolean snapA = hasPrereleaseSuffix(versionA);
		boolean snapB = hasPrereleaseSuffix(versionB);
		return snapA && !snapB;
	}

	private static boolean hasPrereleaseSuffix(@Nonnull String version) {
		String trimmed = version.trim();
		int end = 0;
		while (end < trimmed.length()) {
			char c = trimmed.charAt(end);
			if (c == '.' || Character.isDigit(c)) {
				end++;
			} else {
				break;
			}
		}
		// True only when a numeric prefix exists and characters follow it, so 1.2.0-SNAPSHOT
		// qualifies while 1.2.0 and a string starting with a letter do not.
		return end > 0 && end < trimmed.length();
	}

	@Nonnull
	static List<Integer> parseVersionParts(@Nonnull String version) {
		String trimmed = version.trim();
		int end = 0;
		while (end < trimmed.length()) {
			char c = trimmed.charAt(end);
			if (c == '.' || Character.isDigit(c)) {
				end++;
			} else {
				break;
			}
		}
		String numericPart = end > 0 ? trimmed.substring(0, end) : trimmed;
		List<Integer> parts = new ArrayList<>();
		// The -1 limit keeps trailing empty segments, so 1.2. parses as [1, 2, 0]. Empty segments
		// and unparsable text, including a whole string with no numeric prefix, become 0.
		for (String segment : numericPart.split("\\.", -1)) {
			if (segment.isEmpty()) {
				parts.add(0);
				continue;
			}
			try {
				parts.add(Integer.parseInt(segment));
			} catch (NumberFormatException e) {
				parts.add(0);
			}
		}
		return parts;
	}
}
