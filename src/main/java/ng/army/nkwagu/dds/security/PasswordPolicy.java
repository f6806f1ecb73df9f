/*
 * Checks a password against length, character-class and username rules and collects one message
 * per broken rule, so an empty list means it passes and callers can show every problem at once.
 */
package ng.army.nkwagu.dds.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The one place password rules live. Returns the violations rather than a
 * boolean so callers can say what is wrong.
 */
public final class PasswordPolicy {

    public static final int MIN_LENGTH = 12;
    private static final int MAX_LENGTH = 128;

    private PasswordPolicy() {}

    /** Empty list = acceptable. */
    public static List<String> violations(String password, String username) {
        List<String> problems = new ArrayList<>();
        if (password == null || password.length() < MIN_LENGTH) {
            problems.add("At least " + MIN_LENGTH + " characters");
        }
        if (password != null && password.length() > MAX_LENGTH) {
            problems.add("No more than " + MAX_LENGTH + " characters");
        }
        // A null password is checked as empty, which yields five messages: length, uppercase,
        // lowercase, digit and symbol, since allMatch on no characters is true.
        String p = password == null ? "" : password;
        if (p.chars().noneMatch(Character::isUpperCase)) {
            problems.add("An uppercase letter");
        }
        if (p.chars().noneMatch(Character::isLowerCase)) {
            problems.add("A lowercase letter");
        }
        if (p.chars().noneMatch(Character::isDigit)) {
            problems.add("A digit");
        }
        // Any character that is not a letter or digit counts as a symbol, spaces included.
        if (p.chars().allMatch(Character::isLetterOrDigit)) {
            problems.add("A symbol (for example ! # % @)");
        }
        // Usernames under three characters are skipped, and the match ignores case.
        if (username != null && username.length() >= 3
                && p.toLowerCase(Locale.ROOT).contains(username.toLowerCase(Locale.ROOT))) {
            problems.add("Must not contain your username");
        }
        return problems;
    }
}
