/*
 * Holds the state space and overrides nothing, so edges get the default visitorWith that Styler
 * supplies.
 */
package torrotro.spacegraph.stylers;

import torrotro.spacegraph.BProgramStateSpace;

/**
 * Styler for Storylines models. Storylines events have no look of their own yet, so they keep the
 * labels the edge labeler gives them.
 */
public class StorylinesStyler implements Styler {

    public final BProgramStateSpace stateSpace;

    public StorylinesStyler(BProgramStateSpace stateSpace) {
        this.stateSpace = stateSpace;
    }
}
