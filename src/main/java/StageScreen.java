/*
 * Runs the front-end screens: three timed full-screen images, a title and a second screen drawn
 * over it, a seven-entry main menu, a stage-preview banner, options, help pages, an info screen,
 * exit confirmation and the start of a new game. The inherited state picked by goTo selects what
 * handleKey, render and update do. update moves timed states on after a count of ticks, handleKey
 * moves between menu states, and changeState loads each state's images and releases those of
 * earlier states. step and selected are the cursor of whichever list is current, and handlers set
 * step before returning to state 1 so the menu reopens on the entry just left. Starting a game
 * reads unit data from a resource, resets flags, stages and slots, and passes control to
 * host.data.
 */
import java.io.DataInputStream;

public class StageScreen extends BaseCanvas {

    /**
     * Cursor shared by several states: the main-menu entry 0..6 in state 1, the toggle in states 5
     * and 6, and the list or page index in states 2 and 14. Handlers set it before goTo(1), such
     * as 3 from options, 4 from state 2 and 1 from state 3, so the menu highlights the entry that
     * was left.
     */
    public byte step;
    /**
     * Refreshed on each draw of the menu and list states by saveRecord, which reads it from record
     * 397 with the current value as the fallback.
     */
    public int savedRecord;
    int pageCount;
    int pageIndex;
    long timer = 0L;
    /**
     * Seventh value of most stageTable rows. It is static, so its value is ready while the
     * instance arrays below are built.
     */
    public static int baseY = 40;
    /**
     * Row of stageTable that drawStageBanner shows. It is static, advanced only by update in state
     * -7, and set back to 0 when that state ends.
     */
    public static int stageIndex = 0;
    int[] columnXs = {35, 88, 140};
    int[] columnYs = {48, 119, 191};
    int[] offsetsA = {51, 103, 156};
    int[] offsetsB = {89, 160, 229};
    int[] offsetsC = {74, 181, 286};
    /**
     * speeds and tags must stay above stageTable, because instance initializers run in the order
     * they are written. If they were moved below it, the table would read null arrays and the
     * constructor would throw a NullPointerException.
     */
    int[] speeds = {16, 14, 5, 1, -3, -2,  2};
    int []jumps = {16, 12, 2, -8, -12};
    int[] tags = {18, 15,  -2, 0};
    int menuX = 72;
    /**
     * Each row holds three (image id, y offset or tag) pairs, one pair per banner column, followed
     * by a seventh value and in two rows an eighth. drawStageBanner reads only the first six
     * entries. An id of -1 leaves that column empty, and id 8 reads its second value as one of the
     * tags.
     */
    public int[][] stageTable = {
        {5, speeds[6], 3, speeds[6], 4, speeds[6], 500},
        {5, speeds[2], 3, speeds[2], 4, speeds[2], baseY},
        {5, speeds[1], 3, speeds[1], 4, speeds[1], baseY},
        {5, speeds[0], 3, speeds[0], 4, speeds[0], baseY, 5},
        {-1, tags[0], -1, tags[0], -1, tags[0], baseY},
        {-1, tags[0], 8, tags[0], -1, tags[0], baseY},
        {-1, tags[0], 8, tags[1], -1, tags[0], baseY},
        {-1, tags[0], 8, tags[2], -1, tags[0], baseY},
        {-1, tags[0], 8, tags[3], -1, tags[0], baseY},
        {-1, tags[0], 8, tags[0], -1, tags[0],baseY},
        {-1, tags[0], 8, tags[1], 8, tags[0],baseY, 4},
        {-1, tags[0], 8, tags[2], 8, tags[1], baseY},
        {8, tags[0], 8, tags[3], 8, tags[2], baseY},
        {8, tags[1], 8, tags[0], 8, tags[3], baseY},
        {8, tags[2], 8, tags[1], 8, tags[0], baseY},
        {8, tags[3], 8, tags[2], 8, tags[1], baseY},
        {8, tags[0], 8, tags[3], 8, tags[2], baseY},
        {8, tags[1], 8, tags[0], 8, tags[3], baseY},
        {8, tags[2], 5, speeds[0], 8, tags[0], baseY},
        {8, tags[3], 5, speeds[1], 8, tags[1], baseY},
        {8, tags[0], 5, speeds[2], 8, tags[2], baseY},
        {8, tags[1], 5, speeds[3], 8, tags[3], baseY},
        {8, tags[2], 5, speeds[4], 8, tags[0], baseY},
        {8, tags[3], 5, speeds[5], 8, tags[1], baseY},
        {6, speeds[0], 5, speeds[6], 8, tags[2], baseY},
        {6, speeds[1], 5, speeds[6], 8, tags[3], baseY},
        {6, speeds[2], 5, speeds[6], 8, tags[0], baseY},
        {6, speeds[3], 5, speeds[6], 8, tags[1], baseY},
        {6, speeds[4], 5, speeds[6], 8, tags[2], baseY},
        {6, speeds[5], 5, speeds[6], 8, tags[3], baseY},
        {7, speeds[0], 5, speeds[6], 6, speeds[6], baseY},
        {7, speeds[1], 5, speeds[6], 6, speeds[6], baseY},
        {7, speeds[2], 5, speeds[6], 6, speeds[6], baseY},
        {7, speeds[6], 5, speeds[6], 6, speeds[6], 1000}
    };
    /**
     * Size of the two soft-key images that states -8 and 15 place in the bottom-left and
     * bottom-right corners of the 320x240 screen.
     */
    int buttonWidth = 49;
    int buttonHeight = 22;

    /**
     * startMode is inherited and is not read anywhere in this file.
     */
    public StageScreen() {
        startMode = 1;
    }

    /**
     * States with no case here, such as the timed states, ignore keys. Their only exit is the
     * timer in update.
     */
    public void handleKey(int key) {
        switch (state) {
            case 1:
                handleSelect(key);
                break;
            case 2:
                handleStep(key);
                break;
            case 3:
                handleCursor(key);
                break;
            case 7:
                handleTimeout(key);
                break;
            case 15:
                handleMenuKey(key);
                break;
            case 14:
                handlePage(key);
                break;
            case -8:
                handleStartKey(key);
                break;
            case 4:
                handleBack(key);
                break;
            case 5:
                handleOptions(key);
                break;
            case 6:
                handleConfirm(key);
                break;
        }
    }

    /**
     * Each state uses images from the slot that loadStateAssets filled on entry to it: state -8
     * uses images 2, 15 and 16, and state 15 uses images 13 and 14. State 6 draws with the images
     * loaded for -6, which are still present because changeState releases images only when the
     * next state is -2, -1, 0, 1 or 7.
     */
    public void render() {
        switch (state) {
            default:
                break;
            case -8:
                fillRect(0, 0, 0, 320, 240, 0);
                drawImageRect(images[2], 160 - images[2].getWidth() / 2, (240 - images[2].getHeight()) / 2, images[2].getWidth(), images[2].getHeight(), 0, 0);
                drawImageRect(images[15], 0, 240 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
                drawImageRect(images[16], 320 - buttonWidth, 240 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
                break;
            case -1:
            case -2:
            case 0:
                drawLogo((320 - images[0].getWidth()) / 2, (240 - images[0].getHeight()) / 2);
                break;
            case -6:
                drawTitle();
                break;
            case 6:
                drawCredits();
                break;
            case -7:
                drawStageBanner();
                break;
            case 8:
                drawPanelOnly();
                break;
            case 10:
                drawPrompt();
                drawTextOnly();
                break;
            case 11:
                drawMenu();
                drawPanelOnly();
                break;
            case 1:
                drawMenu();
                break;
            case 12:
                drawMenuTop();
                drawPanelOnly();
                break;
            case 3:
                drawMenuTop();
                break;
            case 13:
                drawMenu();
                drawTextOnly();
                break;
            case 4:
                drawTextBlock(72, 20);
                break;
            case 7:
                drawBlinkScreen();
                break;
            case 14:
                drawItem(72, 20);
                break;
            case 9:
                drawTextOnly();
                break;
            case 5:
                drawStats();
                break;
            case 2:
                drawList(72, 20);
                break;
            case 15:
                drawExitConfirm();
                break;
        }
    }

    /**
     * Timed states count ticks and leave once the count exceeds a limit. tick > 50 therefore fires
     * on the 51st call, and frames > 5 on the 6th. Counters are reset before goTo so that the next
     * timed state starts from zero.
     */
    public void update() {
        switch (state) {
            default:
                break;

            case -6:
                frames++;
                if (frames > 20) {
                    frames = 0;
                    goTo(state, (byte) 6);
                }
                break;
            // If the options screen scrolled once (scrolled set in handleOptions), scroll(0, -1)
            // runs again here on the way into the menu.
            case -2:
                tick++;
                if(tick > 50){
                    tick = 0;
                    if (scrolled) {
                        scroll(0, -1);
                    }
                    // State 0 leads to -1, -1 to -2, and -2 to the menu. Each shows its own image,
                    // loaded by loadStateAssets, for 51 ticks.
                    goTo(state, (byte) 1);
                }
                break;
            case -1:
                tick++;
                if(tick > 50){
                    tick = 0;
                    goTo(state, (byte) -2);
                }
                break;
            case 0:
                tick = tick + 1;
                if(tick > 50){
                    tick = 0;
                    goTo(state, (byte) -1);
                }
                break;
            case 10:
                frames = frames + 1;
                if (frames > 5) {
                    frames = 0;
                    step = 0;
                    tick = 0;
                    goTo(state, (byte) 6);
                }
                break;
            case 13:
                frames = frames + 1;
                if (frames > 5) {
                    frames = 0;
                    goTo(state, (byte) 1);
                }
                break;
            case 9:
                frames = frames + 1;
                if (frames > 5) {
                    frames = 0;
                    host.navigator.switchScreen(this, host.stage, (byte) 10);
                }
                break;
            // Sets step back to 0 and passes the slot chosen in state 3 to selectStage before
            // host.data state 62 takes over.
            case 12:
                frames = frames + 1;
                if (frames > 5) {
                    frames = 0;
                    step = 0;
                    selectStage(selected);
                    host.navigator.switchScreen(this, host.data, (byte) 62);
                }
                break;
            // frames first exceeds 20 on the 21st call, so row 0 stays on screen for 20 ticks.
            // After that stageIndex moves on one row per tick.
            case -7:
                frames = frames + 1;
                if (frames > 20) {
                    stageIndex = stageIndex + 1;
                }
                // At the last row, frames is reset on every tick, so the test above never passes
                // again. stageIndex then stays at stageTable.length - 1 while delay counts 51 more
                // ticks before the return to state 1, and goes back to row 0 for the next entry.
                if (stageIndex >= stageTable.length - 1) {
                    frames = 0;
                    delay += 1;
                    if (delay > 50) {
                        delay = 0;
                        stageIndex = 0;
                        if (scrolled) {
                            scroll(0, -1);
                        }
                        goTo(state, (byte) 1);
                    }
                }
                break;
            // Starts a new game. loadGeneral rebuilds units and stage data, elapsed is cleared,
            // and host.data state 61 takes over.
            case 11:
                frames = frames + 1;
                if (frames > 5) {
                    frames = 0;
                    loadGeneral();
                    elapsed = 0L;
                    host.data.select(GameData.limits[0], GameData.limits[1]);
                    host.navigator.switchScreen(this, host.data, (byte) 61);
                }
                break;
            case 8:
                frames = frames + 1;
                if (frames > 5) {
                    frames = 0;
                    goTo(state, (byte) -6);
                }
                break;
        }
    }

    public void onEvent(int event) {
    }

    /**
     * host is the inherited reference that update and the handlers use to switch screens and reach
     * host.data and host.stage.
     */
    public void setHost(AppHost appHost) {
        host = appHost;
    }

    /**
     * Opens archive 397 and passes the small and numeric image ids that this screen loads to
     * setImages.
     */
    public void releaseImages() {
        Platform.data.open(397);
        int[] ids = {1, 3, 4, 5};
        setImages(smallImages, ids);
        int[] ids1 = {12, 16, 20, 22, 29, 40, 43};
        setImages(numImages, ids1);
    }

    /**
     * Cleanup of the previous state runs only when the next state is one of the listed ones.
     * Moving between other states keeps both states' images, which state 6 relies on when it
     * redraws the title.
     */
    public void changeState(byte previousState, byte nextState) {
        switch (nextState) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 7:
                this.loadStateImages(previousState);
                break;
        }

        this.loadStateAssets(nextState);
    }

    /**
     * For each previous state, passes to setImages mostly the same ids that loadStateAssets loaded
     * for it. The ids for -8 also cover 13 and 14 from state 15, and the ids for -7 also cover 11
     * and 12. State 0 clears images[0] directly.
     */
    public void loadStateImages(byte previousState) {
        switch (previousState) {
            case 0:
                images[0] = null;
                break;
            case 2:
                int []ids = {44};
                setImages(this.numImages, ids);
                break;
            case 3:
                int []ids1 = {4, 16, 20, 22, 29};
                setImages(this.numImages, ids1);
                break;
            case 5:
                int []ids2 = {43};
                setImages(this.numImages, ids2);
                break;
            case 6:
                int[] ids7 = {0};
                setImages(this.images, ids7);
                int []ids3 = {1, 5};
                setImages(this.smallImages, ids3);
                break;
            case -2:
            case -1:
            case -6:
                int []ids4 = {0};
                setImages(this.images, ids4);
                break;
            case -8:
                int []ids5 = {2, 13, 14, 15, 16};
                setImages(this.images, ids5);
                break;
            case -7:
                int []ids6 = {1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
                setImages(this.images, ids6);
        }
    }

    /**
     * Loads the images that render needs for nextState. States with no case load nothing and draw
     * with what is already in the slots.
     */
    public void loadStateAssets(byte nextState) {
        switch (nextState) {
            case -1:
                this.images[0] = this.loadImage("/logo/6.png");
                break;
            case -2:
                this.images[0] = this.loadImage("/logo/7.png");
                break;
            case 0:
                this.images[0] = this.loadImage("/logo/5.png");
                break;
            case 1:
                int []ids = {40};
                this.loadImages(this.numImages, ids, "n");
                break;
            case 2:
                int []ids1 = {44};
                this.loadImages(this.numImages, ids1, "n");
                break;
            case 3:
                int []ids2 = {4, 16, 20, 22, 29};
                this.loadImages(this.numImages, ids2, "n");
                break;
            case 5:
                int []ids3 = {43};
                this.loadImages(this.numImages, ids3, "n");
                break;
            default:
                break;
            case 9:
                int []ids4 = {1, 5};
                this.loadImages(this.smallImages, ids4, "sm");
                break;
            case -6:
                int []ids5 = {0, 11, 12};
                this.loadImages(this.images, ids5, "logo");
                break;
            case -7:
                // Loads archive 397 before the banner images. releaseImages later opens the same
                // id.
                Platform.data.load("/s/397.otr", 397);
                int []ids6 = {1, 3, 4, 5};
                for (int i = 0; i < ids6.length; ++i) {
                    // Small images that are already present are kept rather than loaded again, so
                    // the menu's strips survive a pass through the banner.
                    if (this.smallImages[ids6[i]] == null) {
                        this.smallImages[ids6[i]] = this.loadImage(new StringBuffer().append("/sm/").append(ids6[i]).append(".png").toString());
                    }
                }

                int []ids7 = {1, 3, 4, 5, 6, 7, 8, 9, 10};
                this.loadImages(this.images, ids7, "logo");
                int []ids8 = {3, 6, 7, 8, 9, 13, 18, 24, 25, 27, 35};
                this.loadImages(this.numImages, ids8, "n");
                this.setMask(2105824256);
                break;
            case -8:
                int []ids9 = {2, 15, 16};
                this.loadImages(this.images, ids9, "logo");
                break;
            case 15:
                int []ids10 = {13, 14};
                this.loadImages(this.images, ids10, "logo");
        }
    }

    /**
     * Confirm (-6 or -5) opens the state for the highlighted entry. -4 and -3 move the cursor
     * around the seven entries with wrap-around.
     */
    private void handleSelect(int key) {
        switch (key) {
            case -6:
            case -5:
                switch (step) {
                    case 0:
                        goTo(state, (byte) 11);
                        break;

                    case 1:
                        prepare();
                        selected = 0;
                        goTo(state, (byte) 3);
                        break;

                    case 2:
                        quit();
                        break;

                    case 3:
                        step = 0;
                        goTo(state, (byte) 5);
                        break;

                    case 4:
                        step = 0;
                        // Loops once per help list (limits[14]). offset is 0 on every pass, and
                        // host.stage gets page count and index for texts[0] each time, starting at
                        // page 0.
                        setPageCount(GameData.limits[14]);
                        for (int index = 0; index < GameData.limits[14]; index++) {
                            int offset = 0;
                            if (index == GameData.limits[14] - 1) {
                                offset = 0;
                            }

                            drawSlider(textIds[16][(index * 2 + 1) + offset], 152, 130, index);
                            host.stage.pageCount = (texts[0].length - 1) / perPage[0] + 1;
                            host.stage.pageIndex = 0;
                        }

                        anim = 0;
                        drawSlider(153, 150, 153, 25);
                        goTo(state, (byte) 2);
                        break;

                    case 5:
                        goTo(state, (byte) 4);
                        break;

                    case 6:
                        goTo(state, (byte) 15);
                        break;
                }
                break;
            case -4:
                // % 7 keeps step in 0..6, so 6 + 1 goes back to 0.
                step = (byte) ((step + 1) % 7);
                break;
            case -3:
                // Adding 6 instead of subtracting 1 keeps the value non-negative: 0 becomes 6 % 7
                // = 6, and 3 becomes 9 % 7 = 2.
                step = (byte) ((step + 6) % 7);
        }
    }

    /**
     * Moves selected around three slots with wrap-around. Confirm goes on only when
     * cursors[selected] is not negative, so an empty slot ignores the key.
     */
    private void handleCursor(int key) {
        switch (key) {
            case -6:
            case -5:
                if (cursors[selected] > -1) {
                    goTo(state, (byte) 12);
                }
                break;
            case -2:
                ++selected;
                if (selected > 2) {
                    selected = 0;
                }
                break;
            case -1:
                --selected;
                if (selected < 0) {
                    selected = 2;
                }
                break;
            case -7:
                step = 1;
                goTo(state, (byte) 1);
        }
    }

    /**
     * In the options toggle, confirm with step 0 scrolls once, guarded by scrolled. Any other
     * value clears scrolled and calls applyChanges. Every path then returns to the menu on entry
     * 3.
     */
    private void handleOptions(int key) {
        switch (key) {
            default:
                break;
            case -7:
                step = 3;
                goTo(state, (byte) 1);
                break;
            case -2:
                step = (byte) this.cycleIndex(-2, 2, 2, step);
                break;
            case -6:
            case -5:
                if (step == 0) {
                    if (!scrolled) {
                        scrolled = true;
                        scroll(0, -1);
                    }
                } else {
                    scrolled = false;
                    applyChanges();
                }
                step = 3;
                goTo(state, (byte) 1);
                break;
            case -1:
                step = (byte) this.cycleIndex(-1, 2, 2, step);
        }
    }

    /**
     * Confirm opens page view state 14 for the current list, and -7 returns to the menu on entry
     * 4.
     */
    private void handleStep(int key) {
        switch (key) {
            case -6:
            case -5:
                goTo(state, (byte) 14);
                break;
            case -7:
                step = 4;
                goTo(state, (byte) 1);
                break;
            case -4:
            case -2:
                step = (byte) cycleIndex(-2, 6, 6, step);
                // 12 entries at 5 per page give 11 / 5 + 1 = 3 pages, and 10 entries give 2.
                // Paging restarts at the first page whenever the list changes.
                pageCount = (texts[step].length - 1) / perPage[step] + 1;
                pageIndex = 0;
                break;
            case -3:
            case -1:
                step = (byte) cycleIndex(-1, 6, 6, step);
                pageCount = (texts[step].length - 1) / perPage[step] + 1;
                pageIndex = 0;
                break;
        }
    }

    /**
     * -4 and -3 change the list and reset host.stage's paging, and -2 and -1 move pages inside the
     * current list. Both confirm and -7 go back to state 2.
     */
    private void handlePage(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                anim = 0;
                drawSlider(153, 150, 153, 25);
                goTo(state, (byte) 2);
                break;
            case -4:
                // Wraps at limits[14]: with 3 lists, step 2 goes to 0.
                step = (byte) ((step + 1) % GameData.limits[14]);
                host.stage.pageCount = (texts[step].length - 1) / perPage[step] + 1;
                host.stage.pageIndex = 0;
                break;
            case -2:
                // The page wraps, and the list offset is the first entry of that page: with 5 per
                // page and pageIndex 2, offsets[step] is 10.
                pageIndex = (pageIndex + 1) % pageCount;
                offsets[step] = perPage[step] * pageIndex;
                break;
            case -3:
                // Adding limits[14] - 1 steps back without going negative: with 3 lists, step 0
                // becomes 2 % 3 = 2.
                step = (byte) ((step + (GameData.limits[14] - 1)) % GameData.limits[14]);
                host.stage.pageCount = (texts[step].length - 1) / perPage[step] + 1;
                host.stage.pageIndex = 0;
                break;
            case -1:
                // Going back wraps the same way: with 3 pages, index 0 becomes (0 + 2) % 3 = 2.
                if (pageCount > 1) {
                    pageIndex = (pageIndex + pageCount - 1) % pageCount;
                    offsets[step] = perPage[step] * pageIndex;
                }
                break;
        }
    }

    private void handleBack(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                goTo(state, (byte) 1);
                break;
        }

    }

    /**
     * Both -6 and -7 lead to the banner state -7. -6 first scrolls once if not already scrolled,
     * and -7 clears scrolled and calls applyChanges. -4 and -3 toggle step between 0 and 1.
     */
    private void handleConfirm(int key) {
        switch (key) {
            case -6:
                if (!scrolled) {
                    scrolled = true;
                    scroll(14, 1);
                }

                goTo(state, (byte) -7);
                break;
            case -7:
                scrolled = false;
                applyChanges();
                goTo(state, (byte) -7);
                break;
            case -4:
            case -3:
                ++step;
                step = (byte) (step % 2);
        }
    }

    /**
     * Any key leaves state 7 for the menu.
     */
    private void handleTimeout(int key) {
        goTo(state, (byte) 1);
    }

    private void handleMenuKey(int key) {
        switch (key) {
            case -7:
                goTo(state, (byte) -8);
                break;
            case -6:
                goTo(state, (byte) 1);
        }

    }

    /**
     * -7 only sets host.exitRequested. Confirm sets it and also calls quit.
     */
    private void handleStartKey(int key) {
        switch (key) {
            case -7:
                host.exitRequested = true;
                break;
            case -6:
            case -5:
                host.exitRequested = true;
                quit();
        }

    }

    /**
     * images[11] is centred in the top half. images[0] starts at y = 120 and sits 5 pixels left of
     * centre.
     */
    private void drawTitle() {
        int offset = 5;
        fillRect(0, 0, 0, 320, 240, 0);
        drawImageRect(images[11], 160 - images[11].getWidth() / 2, (120 - images[11].getHeight()) / 2, images[11].getWidth(), images[11].getHeight(), 0, 0);
        int x0 = 160 - images[0].getWidth() / 2 - offset;
        int y0 = 120 + 0;
        drawImageRect(images[0], x0, y0, images[0].getWidth(), images[0].getHeight(), 0, 0);
    }

    /**
     * Draws images[1] as a centred header, then up to three columns from row stageIndex. Each
     * column's y is offset by top = 40.
     */
    private void drawStageBanner() {
        int top = 40;
        this.fillRect(0, 0, 0, 320, 240, 0);
        drawImageRect(images[1], (320 - images[1].getWidth()) / 2, 0, images[1].getWidth(), images[1].getHeight(), 0, 0);

        for (int col = 0; col < 3; ++col) {
            // A -1 id leaves the column blank. Rows 4 to 11 use it to leave some columns blank.
            if (stageTable[stageIndex][col * 2] != -1) {
                int iconX = offsetsB[col];
                // Ids 6 and 7 override the column's x and are placed at offsetsB[0] and
                // offsetsB[2] whichever column holds them.
                if (stageTable[stageIndex][col * 2] == 6) {
                    iconX = offsetsB[0];
                } else if (stageTable[stageIndex][col * 2] == 7) {
                    iconX = offsetsB[2];
                }

                // For id 8 the second value is a tag. tags[0] (18) draws images[9] at y 113,
                // tags[1] (15) draws images[8] centred at y 140, and tags[2] (-2) draws images[10]
                // at y 112. tags[3] (0) draws nothing. shift moves the later two columns 1 pixel
                // left.
                if (stageTable[stageIndex][col * 2] == 8) {
                    int[] shift = {0, -1, -1};
                    // anchors: 1 | 0x10 is HCENTER | TOP, 3 is HCENTER | VCENTER
                    if (stageTable[stageIndex][col * 2 + 1] == tags[0]) {
                        graphics.drawImage(images[9], iconX + shift[col], 73 + top, 1 | 0x10);
                    } else if (stageTable[stageIndex][col * 2 + 1] == tags[1]) {
                        graphics.drawImage(images[stageTable[stageIndex][col * 2]], iconX, 100 + top, 3);
                    } else if (stageTable[stageIndex][col * 2 + 1] == tags[2]) {
                        graphics.drawImage(images[10], iconX + shift[col], 72 + top, 1 | 0x10);
                    }
                } else {
                    // Otherwise the second value is a y offset. Row 1, column 0 holds id 5 and
                    // speeds[2] = 5, so images[5] is centred at x 89 and y 5 + 100 + 40 = 145.
                    graphics.drawImage(images[stageTable[stageIndex][col * 2]], iconX, stageTable[stageIndex][col * 2 + 1] + 100 + top, 3);
                }
            }
        }

    }

    public void drawExitConfirm() {
        this.fillRect(0, 0, 0, 320, 240, 0);
        this.host.showText(new String[]{"确认退出"}, 0, 16777215, 13, 0, 294, 240, 17);
        this.drawImageRect(this.images[13], 0, 240 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
        this.drawImageRect(this.images[14], 320 - this.buttonWidth, 240 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
    }

    private void drawLogo(int x0, int y0) {
        fillRect(0, 0, 0, 320, 240, 0);
        drawImageRect(images[0], x0, y0, images[0].getWidth(), images[0].getHeight(), 0, 0);
    }

    /**
     * The last argument of the final drawImageRect grows by 13 per selectedIndex, which matches
     * the 13-pixel height, so step 2 passes 26.
     */
    private void drawPanel(int x0, int y0, int[] list, int selectedIndex, int frame) {
        drawFrame(x0, y0, 3598591);
        drawBar(160, y0 + 204 - 80, 40, 2, 77, 20, list, selectedIndex, frame, numImages[40], numImages[7], numImages[6]);
        drawImageAt(numImages[13], 3, 145, y0 + 37, 125, 48);
        fillRect(2190446, 96, y0 + 160, 127, 18, 0);
        drawImageRect(numImages[43], 123, y0 + 162, 73, 13, 0, selectedIndex * 13);
    }

    /**
     * Reads slot 0 of record 397, falling back to the current value, and writes it straight back.
     * It runs on every frame of the menu, list and stats states.
     */
    private void saveRecord() {
        savedRecord = Platform.data.readRecord(397, 0, savedRecord);
        Platform.data.writeRecord(0, 0, 397, 0, savedRecord, false);
    }

    private void drawIcon(int x0, int y0) {
        font.drawString(textIds[12][6], x0, y0, 2, 1, 0, 16777215, true);
    }

    private void drawBlinkScreen() {
        saveRecord();
        // tickCount % 25 lies in 0..24, and dividing by 13 gives 0 for 0..12. The text is
        // therefore drawn for 13 of every 25 ticks and hidden for 12.
        if (host.tickCount % 25 / 13 == 0) {
            drawIcon(160, 174);
        }
    }

    private void drawMenu() {
        saveRecord();
        // The last argument grows by 23 per step, matching the 23-pixel height, so entry 2 passes
        // 46.
        drawImageRect(smallImages[3], 111, 193, 98, 23, 0, step * 23);
        drawImageAt(smallImages[4], 1, 80, 195, 160, 12);
    }

    private void drawMenuTop() {
        saveRecord();
        drawHeader(72, 20);
    }

    private void drawStats() {
        saveRecord();
        drawPanel(72, 20, host.data.values, step, anim);
    }

    public void drawCredits() {
        drawTitle();
        drawImageRect(images[12], 0, 240 - images[12].getHeight(), images[12].getWidth(), images[12].getHeight(), 0, 0);
    }

    private void drawPrompt() {
        fillRect(0, 0, 0, 320, 240, 0);
        drawImageRect(smallImages[1], 94, 102, 131, 35, 0, 0);
        drawImageRect(smallImages[5], 10, 213, 20, 17, 0, 0);
        drawImageRect(smallImages[5], 293, 213, 20, 17, 20, 0);
    }

    private void drawList(int x0, int y0) {
        saveRecord();
        paintList(x0, y0, step, host.data.levels);
    }

    private void drawItem(int x0, int y0) {
        saveRecord();
        paintItem(x0, y0, step, host.data.levels[step]);
    }

    /**
     * Centres the lines vertically in a 110-pixel area at 16 pixels per line. With 3 lines, (110 -
     * 48) / 2 = 31, so the first line is at y0 + 72 = 92 for y0 = 20.
     */
    private void drawTextBlock(int x0, int y0) {
        saveRecord();
        drawFrame(x0, y0, 3598591);

        for (int index = 0; index < textIds[15].length; ++index) {
            font.drawString(textIds[15][index], x0 + 88, y0 + 39 + (110 - textIds[15].length * 16) / 2 + 2 + index * 16, 2, -1, 0, 0, false);
        }

    }

    // Reads the initial unit data from /bin/general.bin; read errors are ignored.
    private void loadGeneral() {
        // Every slot gets a fresh Unit first, so slots beyond the file's count still exist and
        // take part in initEntries.
        for (int index = 0; index < units.length; ++index) {
            units[index] = new Unit();
        }

        // getResourceAsStream gives null for a missing resource, so the first read throws and the
        // catch below skips the whole file.
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/bin/general.bin"));

        try {
            // The layout is a count, one ignored short, then per unit an ignored short followed by
            // the fields in exactly the order read below. Changing that order would shift every
            // later field.
            short count = in.readShort();
            in.readShort();

            for (int index = 0; index < count; ++index) {
                in.readShort();
                // id and group are the record's index narrowed to byte. Index 5 gives 5, while
                // indexes above 127 would wrap to negative values.
                units[index].id = units[index].group = (short) ((byte) index);
                units[index].x = in.readShort();
                units[index].y = in.readShort();
                units[index].z = in.readShort();
                units[index].hp = in.readShort();
                units[index].level = in.readByte();
                ((Unit) units[index]).expTotal = ((Unit) units[index]).expNext = in.readInt();
                units[index].mp = units[index].mpMax = in.readShort();
                units[index].atk = in.readShort();
                units[index].def = in.readShort();
                units[index].mag = in.readShort();
                units[index].spd = in.readShort();
                units[index].luck = in.readShort();
                units[index].hit = in.readShort();
                units[index].kind = in.readByte();
                units[index].element = in.readByte();
                units[index].job = in.readByte();
                units[index].rank = in.readByte();
                units[index].baseAtk = in.readShort();
                units[index].baseDef = in.readShort();
                units[index].baseMag = in.readShort();
                units[index].baseSpd = in.readShort();
                units[index].wepA = in.readShort();
                units[index].wepB = in.readShort();
                units[index].wepC = in.readShort();
                units[index].wepD = in.readShort();
                // A negative weapon value falls back to the matching base stat before its Table is
                // built from it, for each of the four pairs.
                if (units[index].wepA < 0) {
                    units[index].wepA = units[index].baseAtk;
                }

                units[index].skillsA = new Table();
                units[index].skillsA.init(units[index].wepA);
                if (units[index].wepB < 0) {
                    units[index].wepB = units[index].baseDef;
                }

                units[index].skillsB = new Table();
                units[index].skillsB.init(units[index].wepB);
                if (units[index].wepC < 0) {
                    units[index].wepC = units[index].baseMag;
                }

                units[index].skillsC = new Table();
                units[index].skillsC.init(units[index].wepC);
                if (units[index].wepD < 0) {
                    units[index].wepD = units[index].baseSpd;
                }

                units[index].skillsD = new Table();
                units[index].skillsD.init(units[index].wepD);
                units[index].count = in.readByte();
                // One row of two shorts per limits[8], read row by row, so the file must hold
                // exactly limits[8] * 2 shorts per unit.
                units[index].links = new short[GameData.limits[8]][2];

                for (int row = 0; row < units[index].links.length; ++row) {
                    for (int col = 0; col < units[index].links[row].length; ++col) {
                        units[index].links[row][col] = in.readShort();
                    }
                }
            }

            in.close();
        } catch (Exception e) {
        }

        // These steps run even after a read error, on whatever units were filled.
        this.initEntries();
        this.onLoaded();
        this.resetFlags();
        this.resetStages();
    }

    /**
     * Initialises each unit from its four tables and clears turn, then makes unit 0's id the first
     * entry of order and marks that unit active.
     */
    private void initEntries() {
        for (int index = 0; index < units.length; ++index) {
            units[index].init(units[index].skillsA, units[index].skillsB, units[index].skillsC, units[index].skillsD);
            ((Unit) units[index]).turn = 0;
            // Above level 1, target is 100 + 20 * level for id 0 and 110 + 20 * level for the
            // others: level 3 gives 160 and 170. Otherwise it is 50.
            if (units[index].id == 0) {
                ((Unit) units[index]).target = units[index].level > 1 ? 100 + 20 * units[index].level : 50;
            } else {
                ((Unit) units[index]).target = units[index].level > 1 ? 110 + 20 * units[index].level : 50;
            }
        }

        // After loadGeneral, units[0].id is 0 when the file held a unit, because ids come from the
        // read index. The same id then indexes units.
        order[0] = firstId = units[0].id;
        units[order[0]].active = true;
        generation++;
        revision++;
    }

    private void onLoaded() {
    }

    /**
     * Clears each stage's count, both vectors and the current stage, and replaces every slot. Then
     * it registers each id in GameData.stageIds and, when its slot is 0 or more, fills that slot.
     */
    private void resetStages() {
        int index;
        for (index = 0; index < host.data.stageTable.length; ++index) {
            host.data.stageTable[index].count = 0;
        }

        host.data.history.removeAllElements();
        host.data.pending.removeAllElements();
        host.data.current = -1;

        for (index = 0; index < SlotPool.slots.length; ++index) {
            SlotPool.slots[index] = new Slot();
        }

        for (index = 0; index < GameData.stageIds.size(); ++index) {
            int stageId = (Integer) GameData.stageIds.elementAt(index);
            host.data.registerStage(stageId);
            if (host.data.stageTable[stageId].slot >= 0) {
                // stars is stored one lower: 3 stars gives 2.
                SlotPool.slots[host.data.stageTable[stageId].slot].set(host.data.stageTable[stageId].slot, host.data.stageTable[stageId].posX, (short) stageId, (byte) (host.data.stageTable[stageId].stars - 1));
            }
        }

    }

    /**
     * Marks the first unit loaded, sets every cleared and seen flag to true, and sets every state
     * cell to -2.
     */
    private void resetFlags() {
        units[firstId].loaded = true;

        int index;
        for (index = 0; index < Flags.cleared.length; ++index) {
            Flags.cleared[index] = true;
        }

        for (index = 0; index < Flags.seen.length; ++index) {
            Flags.seen[index] = true;
        }

        for (index = 0; index < Flags.states.length; ++index) {
            for (int col = 0; col < Flags.states[index].length; ++col) {
                Flags.states[index][col] = -2;
            }
        }

    }
}
