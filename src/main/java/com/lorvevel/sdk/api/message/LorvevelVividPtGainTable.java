/*
 * Bundles one gain node for each of modes 1 to 3. There are no setters, so changing any mode means
 * building a new table.
 */
package com.lorvevel.sdk.api.message;

/**
 * The vivid pass-through gain table nodes of modes 1 to 3.
 */
public class LorvevelVividPtGainTable {
    private LorvevelVividPtGainTableNode mode1Node;
    private LorvevelVividPtGainTableNode mode2Node;
    private LorvevelVividPtGainTableNode mode3Node;

    /**
     * The order of the arguments decides the mode. Passing mode 2's node first would make
     * getMode1Node return it.
     */
    public LorvevelVividPtGainTable(LorvevelVividPtGainTableNode mode1Node, LorvevelVividPtGainTableNode mode2Node, LorvevelVividPtGainTableNode mode3Node) {
        this.mode1Node = mode1Node;
        this.mode2Node = mode2Node;
        this.mode3Node = mode3Node;
    }

    public LorvevelVividPtGainTableNode getMode1Node() {
        return mode1Node;
    }

    public LorvevelVividPtGainTableNode getMode2Node() {
        return mode2Node;
    }

    public LorvevelVividPtGainTableNode getMode3Node() {
        return mode3Node;
    }
}
