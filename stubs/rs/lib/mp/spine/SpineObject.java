// Stand-in for the host engine's spine object: the clips of its loaded skeletons, its tracks,
// skin, slot colours, attachments and alpha. Nothing is drawn.
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import rs.lib.mp.pixi.DisplayObject;

public class SpineObject extends DisplayObject {
    private final SkeletonLoader loader;
    private final Map<String, SpineClip> clips = new HashMap<>();
    private final SpineAnimationState state = new SpineAnimationState();
    private final Skeleton skeleton = new Skeleton();
    private final Map<String, float[]> slotColors = new HashMap<>();
    private final Map<String, String> attachments = new HashMap<>();
    private float alpha = 1f;
    private float defaultMix;
    private boolean playing = true;

    public SpineObject(SkeletonLoader loader) {
        this.loader = loader;
    }

    public void load(String path, String[] names) {
        clips.putAll(loader.load(path, names));
    }

    public SpineAnimationState getState() { return state; }
    public Skeleton getSkeleton() { return skeleton; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getDefaultMix() { return defaultMix; }
    public void setDefaultMix(float defaultMix) { this.defaultMix = defaultMix; }
    public void setPlaying(boolean playing) { this.playing = playing; }

    public void setSlotColorTransform(String slot, float[] values) {
        slotColors.put(slot, values);
    }

    public void setAttachment(String slot, String name) {
        attachments.put(slot, name);
    }

    /** Plays the clip on the track at once; with mix, it blends in over the default mix. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean mix) {
        SpineTrackEntry entry = entry(name, loop);
        entry.setMixDuration(mix ? defaultMix : 0f);
        state.set(track, entry);
        return entry;
    }

    /** Plays the clip on the track once what the track plays now has ended. */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop) {
        SpineTrackEntry entry = entry(name, loop);
        state.add(track, entry);
        return entry;
    }

    public void clearTrack(int track) {
        state.set(track, null);
    }

    public void update(float dt) {
        if (playing) state.update(dt);
    }

    private SpineTrackEntry entry(String name, boolean loop) {
        SpineClip clip = clips.get(name);
        if (clip == null) return new SpineTrackEntry(name, 1f, loop, CollectionsKt.emptyList());
        return new SpineTrackEntry(name, clip.getDuration(), loop, clip.getEvents());
    }
}
