/*
 * Counts nested scripted sections, so input stays allowed until every enterScripted is matched;
 * the depth never drops below zero.
 */
package dev.oneo.nsgo;

/** Blocks input while isolated, except inside scripted sections. */
final class TestInputGate {
    private boolean isolated;
    private int scriptedDepth;

    void setIsolated(boolean value) { isolated = value; }

    boolean isIsolated() { return isolated; }

    void enterScripted() { scriptedDepth++; }

    void leaveScripted() {
        if (scriptedDepth > 0) scriptedDepth--;
    }

    boolean allowInput() { return !isolated || scriptedDepth > 0; }
}
