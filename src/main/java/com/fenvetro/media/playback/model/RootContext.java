/*
 * Context at the top of a chain, built with a null parent, holding the player model.
 */
package com.fenvetro.media.playback.model;

class RootContext extends Context {
    private MediaPlayerModel model;

    public RootContext(MediaPlayerModel model) {
        super(null);
        this.model = model;
    }

    @Override
    public MediaPlayerModel getModel() {
        return model;
    }
}
