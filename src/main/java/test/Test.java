/*
 * Runs the POM version check; it throws when something is outdated.
 */
package test;

import io.github.syvilin.PomVersionChecker;

public class Test {
    public static void main(String[] args) {
        PomVersionChecker.check();
    }
}
