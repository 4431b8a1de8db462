package com.fenvetro.media.playback.model;

/**
 * Context object that can be propagated between model layers. It has the following properties:
 * <ul>
 * <li>It can be only created not-closed via its public constructor.</li>
 * <li>It can be closed solely via explicit {@link #close()} invocation.</li>
 * <li>Context can have only one parent context.</li>
 * </ul>
 */
class Context {

    private Context parent;

    public Context(Context parent) {
        this.parent = parent;
    }

    /**
     * Only detaches from the parent; afterwards getModel returns null, which holders check before
     * using the model.
     */
    public void close() {
        parent = null;
    }

    public MediaPlayerModel getModel() {
        // Resolves through the parent chain.
        return parent == null ? null : parent.getModel();
    }

}
