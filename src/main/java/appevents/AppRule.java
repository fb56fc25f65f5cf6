/*
 * Holds a process-wide set of named rules, each with a token list and a value string, built from
 * JSON text. loadRules first empties the shared set and then refills it from the object's entries.
 * Entries that are not objects, or whose "k" is empty, are skipped. Every accessor first asks
 * CrashGuard whether the class or instance is blocked and returns null if so, passing any
 * throwable to CrashGuard.handle.
 */
package appevents;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.collections2.ConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import safety.CrashGuard;

import text.Strings;

public final class AppRule {
    public static final RuleRegistry Companion = new RuleRegistry(null);
    /**
     * Static and shared by all callers. CopyOnWriteArraySet lets copyRules and getRuleNames
     * iterate without locking while loadRules clears and adds. AppRule does not override equals,
     * so membership is by object identity.
     */
    private static final Set<AppRule> rules = new CopyOnWriteArraySet();
    private final String name;
    private final List<String> tokens;
    private final String value;

    public static final class RuleRegistry {
        private RuleRegistry() {
        }

        public RuleRegistry(ConstructorMarker marker) {
            this();
        }

        /**
         * Returns a HashSet snapshot, so a caller can test or iterate it while the live set is
         * being reloaded.
         */
        public final Set<AppRule> copyRules() {
            return new HashSet<>(AppRule.getRules());
        }

        // Each entry holds comma-separated tokens under "k" and a value under "v"
        private final void parseRules(JSONObject jsonObject) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A non-object value under a key, e.g. a plain string, yields null and is skipped.
                JSONObject ruleObject = jsonObject.optJSONObject(key);
                if (ruleObject != null) {
                    String tokenText = ruleObject.optString("k");
                    // optString gives the empty string for a missing "v", so a rule may carry an
                    // empty value; only a missing or empty "k" drops the entry.
                    String ruleValue = ruleObject.optString("v");
                    Intrinsics.checkNotNullExpressionValue(tokenText, "k");
                    if (!(tokenText.length() == 0)) {
                        Set set = AppRule.getRules();
                        Intrinsics.checkNotNullExpressionValue(key, "key");
                        Intrinsics.checkNotNullExpressionValue(ruleValue, "v");
                        // The JSON key becomes the rule name; e.g. {"r1":{"k":"a,b","v":"x"}} adds
                        // rule r1 with value x and tokens split from "a,b" on ",".
                        set.add(new AppRule(key, Strings.split(tokenText, new String[]{","}, false, 0, 6, null), ruleValue, (ConstructorMarker) null));
                    }
                }
            }
        }

        public final Set<String> getRuleNames() {
            Set<String> hashSet = new HashSet();
            // Names are read through getName, so an instance that CrashGuard blocks contributes
            // null to the result.
            for (AppRule appRule : (Set<AppRule>) AppRule.getRules()) {
                hashSet.add(appRule.getName());
            }
            return hashSet;
        }

        public final void loadRules(String rulesFromServer) {
            Intrinsics.checkNotNullParameter(rulesFromServer, "rulesFromServer");
            try {
                // The set is cleared before the text is parsed. Text that is not a JSON object
                // makes the constructor throw after the clear, leaving no rules rather than the
                // previous ones. Readers may also briefly see an empty or partial set during a
                // reload.
                AppRule.getRules().clear();
                parseRules(new JSONObject(rulesFromServer));
            } catch (JSONException e) {
            }
        }
    }

    private AppRule(String name, List<String> tokens, String value) {
        this.name = name;
        this.value = value;
        this.tokens = tokens;
    }

    public AppRule(String name, List list, String value, ConstructorMarker marker) {
        this(name, list, value);
    }

    /**
     * Returns the live mutable set rather than a copy, or null when CrashGuard blocks the class.
     */
    public static final Set getRules() {
        if (CrashGuard.isBlocked(AppRule.class)) {
            return null;
        }
        try {
            return rules;
        } catch (Throwable th) {
            CrashGuard.handle(th, AppRule.class);
            return null;
        }
    }

    public final List<String> getTokens() {
        if (CrashGuard.isBlocked(this)) {
            return null;
        }
        try {
            // Hands out a fresh ArrayList, so callers cannot modify the rule's own token list.
            return new ArrayList(this.tokens);
        } catch (Throwable th) {
            CrashGuard.handle(th, this);
            return null;
        }
    }

    public final String getName() {
        if (CrashGuard.isBlocked(this)) {
            return null;
        }
        try {
            return this.name;
        } catch (Throwable th) {
            CrashGuard.handle(th, this);
            return null;
        }
    }

    public final String getValue() {
        if (CrashGuard.isBlocked(this)) {
            return null;
        }
        try {
            return this.value;
        } catch (Throwable th) {
            CrashGuard.handle(th, this);
            return null;
        }
    }
}
