// Stand-in for the host engine's spine actor: shows a spine object, loads the skeletons its config
// names, and runs one script (init once, then update every frame).
package skeleton;

import rs.lib.mp.spine.SpineObject;
import spineconfig.SpineActorConfig;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;

public class SpineActor extends LandscapeActor {
    private final SpineActorConfig config;
    private ActorScript script;
    private boolean scriptStarted;
    private boolean loaded;
    private Runnable onLoaded;

    /** The context is the landscape context, or whatever script context builds the actor. */
    public SpineActor(Object context, SpineActorConfig config) {
        super(context, config.getSpineObject());
        this.config = config;
        if (config.getSkeletonFileNames().length > 0) {
            getContent().load(config.rootPath() + "/" + config.getDirectory(), config.getSkeletonFileNames());
            initialize();
        }
    }

    public SpineObject getContent() {
        return (SpineObject) getDisplayObject();
    }

    /** Starts the config's default clip, looping, unless a clip already plays. */
    public void initialize() {
        loaded = true;
        String animation = config.getAnimation();
        if (animation != null && getContent().getState().getCurrent(0) == null) {
            getContent().setAnimation(0, animation, true, false);
        }
        if (onLoaded != null) onLoaded.run();
        onLoaded = null;
    }

    public void whenLoaded(Runnable block) {
        if (loaded) block.run();
        else onLoaded = block;
    }

    public void runScript(ActorScript script) {
        this.script = script;
        scriptStarted = false;
    }

    public ActorScript getScript() {
        return script;
    }

    public void tick(long ms) {
        getContent().update(ms / 1000f);
        if (script == null) return;
        if (!scriptStarted) {
            scriptStarted = true;
            script.init();
        }
        script.update(ms);
    }
}
