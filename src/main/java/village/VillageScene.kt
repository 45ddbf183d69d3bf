/*
 * Builds a village landscape scene filled with Spine-animated characters and props, all loaded
 * from one grandpa archive. createLoadTask starts background loads of the door, well, wood-log and
 * tree skeletons, and each finished task stores its object in a field. onSetup turns whichever of
 * those fields were filled into actors, creates the animals with their controller scripts, and
 * starts the grandpa load, whose actor is built on the landscape thread once it finishes.
 * handleAction maps action names onto grandpa's CreatureContext or an animal controller. onDispose
 * detaches the context listener and stops the chicken flock that onSetup started.
 */
package village

import base.BuildFlags
import core.Logger
import cats.CatController
import chickens.ChickenFlock
import cows.CowController
import creature.CreatureContext
import dogs.DogController
import font.FontProvider
import horses.HorseController
import item.ItemDescriptor
import item.ItemFactory
import landscape.LandscapeScene
import landscapecontext.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorLayerSetup
import rs.lib.mp.pixi.CircleGraphic
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SpineIndicator
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskGroup
import skeleton.SpineActor
import spineconfig.SpineActorConfig
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class VillageScene(path: String) : LandscapeScene(path) {
    /**
     * Assigned only in addBall, which onSetup calls only when the landscape enables the ball, so
     * reading it otherwise throws UninitializedPropertyAccessException.
     */
    lateinit var ball: LandscapeActor
    /**
     * Stays null until the block posted by loadGrandpa runs; handleAction and skinListener treat
     * null as "do nothing".
     */
    var grandpa: SpineActor? = null
    private var dog: SpineActor? = null
    private var cat: SpineActor? = null
    private var horse: SpineActor? = null
    private var cow: SpineActor? = null
    /**
     * Filled by a load-task callback. It stays null if that task is cancelled or fails, and then
     * the matching add method builds no actor.
     */
    private var doorObject: SpineObject? = null
    private var wellObject: SpineObject? = null
    private var stumpObject: SpineObject? = null
    private var treeObject: SpineObject? = null
    /**
     * Created in onSetup and used by onDispose and onLandscapeContextChange, so either one running
     * before onSetup would throw.
     */
    lateinit var chickenFlock: ChickenFlock

    override fun onSetup() {
        super.onSetup()
        ActorLayerSetup.setup(landscapeView)
        // Throws ClassCastException if the scene's landscape is not a VillageLandscape2.
        val landscape = landscape as VillageLandscape2
        if (landscape.isBallEnabled()) {
            addBall()
        }
        landscape.context.onChange.add(::onLandscapeContextChange)

        chickenFlock = ChickenFlock(landscapeContext)

        // The grandpa load is asynchronous, so grandpa actions arriving before its posted block
        // runs find a null controller and do nothing.
        loadGrandpa(getGrandpaArchivePath())

        // createDog never returns null, so the controller script is always attached to the same
        // actor it drives; the horse and cow follow the same pattern.
        val dog = createDog()
        this.dog = dog
        dog?.runScript(DogController(dog))

        val horse = createHorse()
        this.horse = horse
        horse?.runScript(HorseController(horse))

        val cow = createCow()
        this.cow = cow
        cow?.runScript(CowController(cow))

        // In non-debug builds cat stays null, so the "cat" action does nothing but is still
        // reported as handled.
        if (BuildFlags.isDebug) {
            val cat = createCat()
            this.cat = cat
            cat?.runScript(CatController(cat))
        }

        chickenFlock.start()

        // Each add method returns early when its load task did not store an object, so a failed
        // prop load only leaves that prop out.
        addDoor()
        addWell()
        addStump()
        addTree()
    }

    /**
     * All four prop tasks read the same archive and write into separate fields. The group is
     * started here and handed back already running.
     */
    override fun createLoadTask(): Task {
        val group = TaskGroup()
        group.add(createDoorTask(getGrandpaArchivePath()))
        group.add(createWellTask(getGrandpaArchivePath()))
        group.add(createWoodLogTask(getGrandpaArchivePath()))
        group.add(createTreeTask(getGrandpaArchivePath()))
        group.start()
        return group
    }

    /**
     * Skips a second dispose if the view is already gone. The same bound function reference is
     * then passed to remove as was passed to add in onSetup.
     */
    override fun onDispose() {
        if (!landscapeView.isDisposed()) {
            landscapeView.dispose()
        }
        landscape.context.onChange.remove(::onLandscapeContextChange)
        chickenFlock.stop()
        super.onDispose()
    }

    override fun onUpdate() {
        super.onUpdate()
    }

    /**
     * Grandpa actions go through a controller that is null when grandpa has not loaded or runs
     * some other script; those calls then silently do nothing. Only names missing from the list
     * return false, and "tractor" is recognised but has no effect.
     */
    override fun handleAction(event: String?): Boolean {
        val controller = grandpa?.getScript() as? CreatureContext
        when (event) {
            "house" -> controller?.goToHouse()
            "thinking" -> controller?.think()
            "horse" -> horse?.getScript()?.let { (it as? HorseController)?.startAction() }
            "cow" -> cow?.getScript()?.let { (it as? CowController)?.startAction() }
            "cart" -> horse?.getScript()?.let { (it as? HorseController)?.startCart(2) }
            "bench" -> controller?.sitOnBench()
            "cat" -> cat?.getScript()?.let { (it as? CatController)?.startAction() }
            "dog" -> dog?.getScript()?.let { (it as? DogController)?.startAction() }
            "dog_play" -> {
                // With no dog the action still counts as handled; the completion callback passed
                // to playWithDog is empty.
                val dog = dog ?: return true
                controller?.playWithDog(dog) {}
            }
            "swim" -> controller?.swim(false)
            "duck" -> controller?.swim(true)
            "tractor" -> {}
            "fish" -> controller?.fish()
            "scythe" -> controller?.mow()
            "mushroom" -> controller?.pickMushrooms()
            "tamburin" -> controller?.playTambourine()
            "axe" -> controller?.chop()
            "spade" -> controller?.dig()
            "yoga" -> controller?.doYoga()
            "workout" -> controller?.workout()
            "tree" -> controller?.goToTree()
            "sunbathe" -> controller?.sunbathe()
            else -> return false
        }
        // Reached for every recognised name, whether or not any controller actually ran.
        return true
    }

    /**
     * Unlike the other props, the door uses a fixed world position instead of a model location. A
     * tap on it asks grandpa's controller to open the door.
     */
    private fun addDoor() {
        val data = doorObject ?: return
        val config = SpineActorConfig(landscape, data)
        config.setDefaultAnimation("idle")
        val actor = SpineActor(landscapeContext, config)
        actor.name = "door"
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(1.2085937f)
        actor.setWorldX(-2f)
        actor.setWorldY(-5f)
        actor.setWorldZ(456f)
        actor.initialize()
        // The event is cast unchecked to RsMotionEvent. Non-tap motions, and taps while grandpa or
        // his CreatureContext is missing, are ignored.
        actor.onMotion.add {
            val e = it as RsMotionEvent
            if (!e.isTap()) return@add
            val grandpaController = (grandpa?.getScript() as? CreatureContext) ?: return@add
            grandpaController.openDoor()
        }
        landscapeView.addChild(actor)
    }

    /**
     * Places the wood-log skeleton at model location 35. The point's x becomes world X and its y
     * becomes world Z plus 2, with world Y on the ground, so a point (100, 300) gives X 100, Z
     * 302. checkNotNull throws IllegalStateException if the landscape has no model.
     */
    private fun addStump() {
        val data = stumpObject ?: return
        val config = SpineActorConfig(landscape, data)
        config.setDefaultAnimation("animation")
        val model = checkNotNull(landscape.getModel())
        val p = model.getLocation(35).getPoint()
        val actor = SpineActor(landscapeContext, config)
        actor.name = "stump_spn"
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(91f / 128f)
        actor.setWorldX(p.x)
        actor.setWorldY(0f)
        // The extra 2 pushes the prop slightly deeper than the location point itself.
        actor.setWorldZ(p.y + 2)
        actor.initialize()
        landscapeView.addChild(actor)
    }

    /**
     * Same placement rule as addStump, using model location 8; a missing model throws the same
     * way.
     */
    private fun addTree() {
        val data = treeObject ?: return
        val config = SpineActorConfig(landscape, data)
        config.setDefaultAnimation("animation")
        val model = checkNotNull(landscape.getModel())
        val p = model.getLocation(8).getPoint()
        val actor = SpineActor(landscapeContext, config)
        actor.name = "tree_spn"
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(91f / 128f)
        actor.setWorldX(p.x)
        actor.setWorldY(0f)
        actor.setWorldZ(p.y + 2)
        actor.initialize()
        landscapeView.addChild(actor)
    }

    /**
     * Same placement rule, using model location 33. The slot colour transform is written into the
     * loaded data before the actor is built, so the actor carries it.
     */
    private fun addWell() {
        val data = wellObject ?: return
        val config = SpineActorConfig(landscape, data)
        config.setDefaultAnimation("animation")
        data.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        val model = checkNotNull(landscape.getModel())
        val p = model.getLocation(33).getPoint()
        val actor = SpineActor(landscapeContext, config)
        actor.name = "well_spn"
        actor.setZOrderUpdateEnabled(true)
        // 91/128 = 0.7109375, the scale also used for grandpa, the other props, the "splash" actor
        // and the stick.
        actor.setScale(91f / 128f)
        actor.setWorldX(p.x)
        actor.setWorldY(0f)
        actor.setWorldZ(p.y + 2)
        actor.initialize()
        landscapeView.addChild(actor)
    }

    /**
     * A yellow circle of radius 20 with its pivot Y set to that radius, plus a text child that
     * starts empty, sits 10 to the right and shares the circle's pivot Y.
     */
    private fun addBall() {
        val graphic = CircleGraphic()
        graphic.setColor(0xffff00)
        graphic.setRadius(20f)
        graphic.setPivotY(graphic.getRadius())
        ball = LandscapeActor(landscapeContext, graphic)
        ball.name = "ball"
        ball.setZOrderUpdateEnabled(true)
        val descriptor = ItemDescriptor(FontProvider.getDefaultFont(), 15)

        val itemGraphic = ItemFactory.create(descriptor)
        itemGraphic.setText("")
        itemGraphic.setX(10f)
        itemGraphic.setPivotY(graphic.getPivotY())

        ball.addChild(itemGraphic)

        // The ball joins the view before its world position is set, and starts at X 0, Y 0, Z 210.
        landscapeView.addChild(ball)
        ball.setWorldZ(210f)
        ball.setWorldX(0f)
        ball.setWorldY(0f)
    }

    /**
     * Unlike the props, the animals are added to the view without an initialize call here. The cat
     * gets the same start position as the dog.
     */
    private fun createCat(): SpineActor {
        val config = SpineActorConfig(landscape, SpineObject(skeletonLoader))
        config.setDirectory("cat")
        config.setAtlasName("cat")
        config.setSkeletonFileNames(arrayOf("cat.skel"))
        config.setDefaultAnimation("walk/default")
        val actor = SpineActor(landscapeContext, config)
        actor.name = "cat"
        actor.setScale(0.284375f)
        actor.setWorldX(-54f)
        actor.setWorldY(0f)
        actor.setWorldZ(326f)
        landscapeView.addChild(actor)
        return actor
    }

    /**
     * The cow and horse get no world position in this method; only scale and name are set before
     * they join the view.
     */
    private fun createCow(): SpineActor {
        val config = SpineActorConfig(landscape, SpineObject(skeletonLoader))
        config.setDirectory("cow")
        config.setAtlasName("cow")
        config.setSkeletonFileNames(arrayOf("cow.skel"))
        config.setDefaultAnimation("walk/default")
        val actor = SpineActor(landscapeContext, config)
        actor.name = "cow"
        actor.setScale(0.0853125f)
        landscapeView.addChild(actor)
        return actor
    }

    private fun createDog(): SpineActor {
        val config = SpineActorConfig(landscape, SpineObject(skeletonLoader))
        config.setDirectory("dog")
        config.setAtlasName("dog")
        config.setSkeletonFileNames(arrayOf("dog.skel"))
        config.setDefaultAnimation("walk/default")
        val actor = SpineActor(landscapeContext, config)
        actor.name = "dog"
        actor.setScale(0.0853125f)
        actor.setWorldX(-54f)
        actor.setWorldY(0f)
        actor.setWorldZ(326f)
        landscapeView.addChild(actor)
        return actor
    }

    private fun createHorse(): SpineActor {
        val config = SpineActorConfig(landscape, SpineObject(skeletonLoader))
        config.setDirectory("horse")
        config.setAtlasName("horse")
        config.setSkeletonFileNames(arrayOf("horse.skel"))
        config.setDefaultAnimation("walk/default")
        val actor = SpineActor(landscapeContext, config)
        actor.name = "horse"
        actor.setScale(0.0853125f)
        landscapeView.addChild(actor)
        return actor
    }

    /**
     * Every load in this class reads from this one archive; a root path "/data/village" gives
     * "/data/village/grandpa.zip".
     */
    private fun getGrandpaArchivePath(): String {
        return landscape.getRootPath() + "/grandpa.zip"
    }

    /**
     * Returned unstarted; createLoadTask's group starts it. On success the loaded object goes into
     * doorObject for addDoor.
     */
    private fun createDoorTask(path: String): SpineLoadTask {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("door.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled() || !task.isSuccess()) return@setOnFinishCallbackFun
            doorObject = task.getObj()
        }
        return task
    }


    /**
     * Loads grandpa's two skeleton files together. Cancelled, failed or empty results are dropped,
     * which leaves grandpa null for good.
     */
    private fun loadGrandpa(path: String) {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("grandpa.skel", "fisherman.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled() || !task.isSuccess()) return@setOnFinishCallbackFun
            val data = task.getObj() ?: return@setOnFinishCallbackFun
            // All actor setup is posted to the landscape thread instead of running inside the
            // finish callback.
            landscape.getThreadController().post {
                data.setPlaying(true)
                data.setDefaultMix(0.1f)
                // "holiday" is also the skin skinListener selects on its first tap, so that tap
                // shows no visible change.
                data.getSkeleton().setSkin("holiday")
                data.setSlotColorTransform("hat", floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f))
                data.setSlotColorTransform("hat_1", floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f))
                data.setSlotColorTransform("wite", floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f))
                val config = SpineActorConfig(landscape, data)
                config.setDefaultAnimation("walk/walk")
                val actor = SpineActor(landscapeContext, config)
                actor.name = "grandpa"
                actor.setZOrderUpdateEnabled(true)
                actor.setScale(91f / 128f)
                actor.initialize()
                actor.onTap.add(skinListener)
                actor.runScript(CreatureContext(actor))
                landscapeView.addChild(actor)
                // Set only after the actor is initialized, scripted and in the view, so other code
                // sees either null or a ready grandpa.
                grandpa = actor
                // The debug bar is 100 wide, and x = -50 centres it on the actor. Its y is -1.3
                // times the hit-rect height, so a height of 200 puts it at -260, and a missing hit
                // rect puts it at 0.
                if (BuildFlags.isDebug) {
                    // Debug mood bar above grandpa's head
                    val bar = SpineIndicator()
                    bar.setWidth(100f)
                    bar.setHeight(5f)
                    bar.setX(-50f)
                    val hitRect = actor.getHitRect()
                    bar.setY((hitRect?.height ?: 0f) * -1.3f)
                    bar.setColor(0x000000)
                    actor.addChild(bar)

                    // The white indicator matches the bar's size and sits at the bar's origin,
                    // under the name "mood_indicator".
                    val indicator = SpineIndicator()
                    indicator.name = "mood_indicator"
                    indicator.setWidth(bar.getWidth())
                    indicator.setHeight(bar.getHeight())
                    indicator.setX(0f)
                    indicator.setY(0f)
                    indicator.setColor(0xffffff)
                    bar.addChild(indicator)
                }
            }
        }
        task.start()
    }

    /**
     * Each call adds a new "splash" actor with no animation mixing, so repeated calls stack
     * duplicates in the view.
     */
    private fun loadWaterPluh(path: String) {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("water_pluh.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled() || !task.isSuccess()) return@setOnFinishCallbackFun
            val data = task.getObj() ?: return@setOnFinishCallbackFun
            landscape.getThreadController().post {
                data.setPlaying(true)
                data.setDefaultMix(0f)
                val config = SpineActorConfig(landscape, data)
                config.setDefaultAnimation("animation")
                val actor = SpineActor(landscapeContext, config)
                actor.name = "splash"
                actor.setZOrderUpdateEnabled(true)
                actor.setScale(91f / 128f)
                actor.initialize()
                landscapeView.addChild(actor)
            }
        }
        task.start()
    }

    /**
     * Same flow as loadWaterPluh, but the actor is named "splash_loop" and uses its own smaller
     * scale.
     */
    private fun loadWaterSplash(path: String) {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("water_splash.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled() || !task.isSuccess()) return@setOnFinishCallbackFun
            val data = task.getObj() ?: return@setOnFinishCallbackFun
            landscape.getThreadController().post {
                data.setPlaying(true)
                data.setDefaultMix(0f)
                val config = SpineActorConfig(landscape, data)
                config.setDefaultAnimation("animation")
                val actor = SpineActor(landscapeContext, config)
                actor.name = "splash_loop"
                actor.setZOrderUpdateEnabled(true)
                actor.setScale(0.21328126f)
                actor.initialize()
                landscapeView.addChild(actor)
            }
        }
        task.start()
    }

    /**
     * Starts two independent loads that may finish in either order. Every call adds another pair
     * of actors.
     */
    fun loadWaterEffects() {
        loadWaterPluh(getGrandpaArchivePath())
        loadWaterSplash(getGrandpaArchivePath())
    }

    fun startStickLoading() {
        loadStick(getGrandpaArchivePath())
    }

    /**
     * Track 0 is set to loop "animation" on the data before the actor exists. The actor is added
     * hidden at world X 0, Z 400 and stays invisible until something calls setVisible on it.
     */
    private fun loadStick(path: String) {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("stick.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled() || !task.isSuccess()) return@setOnFinishCallbackFun
            val data = task.getObj() ?: return@setOnFinishCallbackFun
            landscape.getThreadController().post {
                data.setPlaying(true)
                data.setDefaultMix(0f)
                data.setAnimation(0, "animation", true, false)
                val config = SpineActorConfig(landscape, data)
                config.setDefaultAnimation("animation")
                val actor = SpineActor(landscapeContext, config)
                actor.name = "stick"
                actor.setZOrderUpdateEnabled(true)
                actor.setVisible(false)
                actor.setScale(91f / 128f)
                actor.setWorldX(0f)
                actor.setWorldZ(400f)
                actor.initialize()
                landscapeView.addChild(actor)
            }
        }
        task.start()
    }

    /**
     * On success the wood-log skeleton is stored as stumpObject, which addStump reads.
     */
    private fun createWoodLogTask(path: String): SpineLoadTask {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("wood_log.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled() || !task.isSuccess()) return@setOnFinishCallbackFun
            stumpObject = task.getObj()
        }
        return task
    }

    private fun createTreeTask(path: String): SpineLoadTask {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("tree.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled() || !task.isSuccess()) return@setOnFinishCallbackFun
            treeObject = task.getObj()
        }
        return task
    }

    private fun createWellTask(path: String): SpineLoadTask {
        val task = SpineLoadTask(landscape.getRenderer(), path, "grandpa", arrayOf("well.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled() || !task.isSuccess()) return@setOnFinishCallbackFun
            wellObject = task.getObj()
        }
        return task
    }

    /**
     * A null event throws on e!!, and any delta that is not a LandscapeContextDelta throws
     * ClassCastException. A landscape change refreshes the flock, and a weather change only logs
     * the cloud value.
     */
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val delta = e!!.delta as LandscapeContextDelta
        if (delta.all || delta.landscape) {
            chickenFlock.refresh()
        }
        if (delta.all || delta.weather) {
            Logger.info("clouds=${momentModel.weather.sky.clouds}")
        }
        // A null moment counts as unchanged, so the astro values are logged only when all,
        // moment.all or moment.astro is true.
        if (!delta.all && delta.moment?.all != true && delta.moment?.astro != true) return
        val astro = momentModel.astro
        Logger.info("isSunset=${astro.isSunsetWatchingTime()}, sun.elevation=${astro.getSunMoonState().sun.elevation}")
    }

    // Cycles grandpa's skin on each tap
    private val skinListener = object : EventListener {
        // Post-incremented, so taps 1 to 6 select holiday, naked_flowers, naked_gray, naked_strip,
        // normal, then holiday again. After Int overflow the counter goes negative, the remainder
        // is never 1 to 4, and most taps stop changing the skin.
        var counter = 0

        override fun onEvent(e: Any) {
            handleSkinChange(e as RsMotionEvent)
        }

        // Does nothing until grandpa exists, then reads the Spine object from the actor's body.
        // setToSetupPose runs after every skin change to reset the skeleton to its setup pose.
        fun handleSkinChange(e: RsMotionEvent) {
            val actor = grandpa ?: return
            val data = actor.getBody().getDisplayObject() as SpineObject
            when (counter++ % 5) {
                0 -> data.skeleton.setSkin("holiday")
                1 -> data.skeleton.setSkin("naked_flowers")
                2 -> data.skeleton.setSkin("naked_gray")
                3 -> data.skeleton.setSkin("naked_strip")
                4 -> data.skeleton.setSkin("normal")
            }
            data.skeleton.setToSetupPose()
        }
    }
}
