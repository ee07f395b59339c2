/*
 * Runs one level of a top-down tile game on a grid of 12-pixel tiles. loadMap and loadLevel unpack
 * byte resources into parallel static arrays for tiles, structures, units and items, then
 * startLevel and buildLevel reset that state and create the map view and the particle emitters.
 * After that, update and paint are called once per frame. Each update feeds input and player
 * movement into unit sighting, path following, auto-targeting, unit attacks, item triggers, fires
 * and effects. Items act through activateItem, which can queue messages, switch units and items,
 * spawn things and leave the level. Leaving the level runs a curtain fade, and pendingState picks
 * what follows it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Screen provides screenWidth and screenHeight, which size the curtain and the full-screen clears.
 * The play view is a fixed viewWidth by viewHeight area with the HUD strip under it.
 */
public final class Game extends Screen
{

    /**
     * Java runs static initialisers in the order they are written, so this value is ready before
     * the static block derives viewHeight from it.
     */
    public static final int hudHeight =
        Resources.spriteTable[274][3];
    /**
     * The play view is 176 pixels wide and 204 minus hudHeight tall. World pixels map to view
     * pixels as world minus camera centre plus the half size; every draw method below uses that
     * conversion.
     */
    public static final int viewWidth;
    public static final int viewHeight;
    public static final int halfWidth;
    public static final int halfHeight;

    /**
     * HUD bar geometry, set in the static block from sprite sizes. Both bars run from leftEdge to
     * rightEdge, segments are tiled segWidth apart, and barTop and barBottom are the y positions
     * of the health row and the energy row.
     */
    private static final int rightEdge;
    private static final int leftEdge;
    private static final int segWidth;
    private static final int barTop;
    private static final int barBottom;
    /**
     * The number of bar segments drawn across the HUD, including one partial segment at the end.
     */
    private static final int segCount;

    /**
     * Per-weapon tables, indexed by weapon 0 to 3. They give the reload time in ms after a shot,
     * the upper bound of the damage (a hit deals rand(max / 2, max)), the base hit percentage
     * before the 18-per-tile distance penalty, and the energy each shot takes.
     */
    private static final int[] reloadTimes =
    {
        500, 500, 250, 800
    };
    private static final byte[] ammoDamage =
    {
        3, 12, 4, 15
    };
    private static final byte[] hitChance =
    {
        100, 100, 120, 100
    };
    /**
     * Weapon 0 costs no energy. Both firing paths fall back to it when a shot leaves energy at
     * zero or below.
     */
    private static final byte[] energyCost =
    {
        0, 2, 1, 20
    };

    /**
     * Length in ms of the timed effect started from each item slot. Slot 3 lasts 5000, slot 4
     * lasts 6000, and slots 5 and 7 last 10000. The other slots stay 0.
     */
    private static final int[] effectDurations;

    /**
     * 9×9 view tables for viewEntry, one per facing parity.
     */
    private static final byte[] viewTableA =
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1,
        1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1,
        1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0
    };
    /**
     * Indexed exactly like viewTableA, as row * 9 + column. viewEntry returns the entry unchanged,
     * and callers act only when it is 1.
     */
    private static final byte[] viewTableB =
    {
        0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
        1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1,
        1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1,
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0
    };

    /**
     * Stat rows. unitStatTable lists them in the order A, B, C, D, E, F, so this row E is the one
     * for type 4, even though it is declared first.
     */
    private static final byte[] statRowE =
    {
        3, 44, 4, 30, 3, 5
    };
    private static final byte[] statRowA =
    {
        0, 20, 25, 100, 4, 5
    };
    private static final byte[] statRowB =
    {
        0, 19, 15, 90, 4, 10
    };
    private static final byte[] statRowC =
    {
        4, 14, 50, 0, 0, 10
    };
    private static final byte[] statRowD =
    {
        3, 50, 12, 50, 6, 5
    };
    private static final byte[] statRowF =
    {
        1, 0, 1, 0, 0, 10
    };
    /**
     * Base stats per unit type 0 to 5. Column 0 picks the behaviour branch in updateUnits and
     * updateAttacks. Column 1 is speed, doubled in stepUnit. Column 2 is health. Column 3 is
     * accuracy, doubled in unitHitChance. Column 4 is the damage dealt to the player. Column 5 is
     * the attack period in tenths of a second. For type 0 (row A) that gives speed 40, 25 health,
     * 4 damage and an attack every 500 ms.
     */
    private static final byte[][] unitStatTable =
    {
        statRowA, statRowB, statRowC, statRowD, statRowE, statRowF
    };

    /**
     * How long in ms a unit hit by player fire stands still, by unit type. Only types 0, 1 and 3
     * read it: types 0 and 1 wait 500 ms and type 3 waits 250 ms.
     */
    private static final int[] unitDelays =
    {
        500, 500, 0, 250, 0, 0
    };

    /**
     * Set by pause and when the level is left. While it is true, update and paint return at once.
     */
    private static boolean suspended;
    /**
     * Held movement bits from keyPressed: 1 is up, 2 down, 4 left and 8 right. Diagonal keys set
     * two bits together; for example, up-left sets 5.
     */
    public static int moveFlags = 0;
    public static Screen currentScreen;
    /**
     * Set by enter. The next paint then clears the whole screen once and forces the HUD to redraw.
     */
    public static boolean justEntered;
    /**
     * It is -1 before any level has loaded. Exit items and the level-skip key sequence overwrite
     * it with the next level before the fade ends, and saveAndExit stores it.
     */
    public static byte levelIndex = -1;
    /**
     * Decides what exitAfterFade does once the curtain has closed. -1 does nothing, 99 saves and
     * leaves the level, and any other value becomes Launcher.phase. die sets it to 1, which also
     * makes the curtain close vertically.
     */
    public static byte pendingState = -1;
    public static boolean returning;
    public static byte prevLevel;
    public static boolean endSequence;

    /**
     * Class 0 to 5 for each tile id, filled from resource 54. By use: class 1 blocks sight, shots
     * and movement; classes 4 and 5 also block movement; classes 1 and 5 stop fire from spreading.
     * Class 2 always burns, class 3 burns only while its structure is active, and class 0 is the
     * only class a wandering unit picks as a destination.
     */
    private static byte[] tileKind;

    private static MapView mapView;
    /**
     * Tile ids in row-major order, at index row * mapCols + col. A cell the map leaves empty holds
     * -1.
     */
    private static byte[] tiles;
    /**
     * Optional second tile layer of the same size. It is passed to MapView only when hasOverlay is
     * set.
     */
    private static byte[] overlay;
    private static boolean hasOverlay;
    private static byte mapCols;
    private static byte mapRows;
    /**
     * Pixels per tile on the full-map view drawn during effect 7. resetLevel computes it.
     */
    private static int tileScale;
    public static boolean timedMode = false;
    /**
     * The timed-mode clock. Milliseconds build up in timerTicks and roll over into timerSeconds;
     * at 999 seconds updateTimer kills the player.
     */
    private static int timerTicks;
    private static int timerSeconds;

    /**
     * Set when message 30 is queued. While it is set, checkHazard takes 1 health every 400 ms on
     * any tile. It clears when health falls below 90 or slot 0 is used.
     */
    private static boolean beamActive = false;
    private static boolean shownHint = false;
    /**
     * Player position in three forms: playerTileX and playerTileY are whole pixels, playerX and
     * playerY are the same position in 16.16 fixed point, and playerCol and playerRow are the
     * 12-pixel tile it lies in.
     */
    private static int playerTileX;
    private static int playerTileY;
    private static int playerX;
    private static int playerY;
    private static byte playerCol;
    private static byte playerRow;
    /**
     * Player facing. Movement only ever sets 0 (up), 2 (right), 4 (down) or 6 (left), so the
     * sprite switches in drawPlayer cover every value.
     */
    private static byte facing;
    /**
     * Kept in 0 to 100. Because it is a byte, additions can wrap past 127, which is why the
     * medpack code tests for values below 1.
     */
    public static byte health;
    public static byte energy;
    private static byte selectedItem;
    /**
     * The running timed effect: 99 when none, otherwise the item slot that started it (3, 4, 5 or
     * 7).
     */
    private static byte activeEffect;
    /**
     * Per item slot 0 to 7: whether it is owned and how many are left. resetLevel loads both from
     * saveData, and saveAndExit writes them back.
     */
    public static byte[] itemOwned;
    public static byte[] itemCount;

    /**
     * Toggled by the fire key when nothing is targeted or when a unit is targeted with weapons 0
     * to 2. While set, updateTargetingAuto picks targets and fires by itself.
     */
    private static boolean autoAim;
    public static byte[] weaponOwned;
    public static byte weapon;
    /**
     * Indices chosen by updateTargetingAuto at the start of each of its calls; 99 means no target.
     * The fire key and drawing read them.
     */
    private static byte targetUnit;
    private static byte targetStructure;
    /**
     * Item indices that blink on the full-map view while flashing is set, with -1 for empty. It is
     * sized to the level's placed item count.
     */
    private static byte[] flashList;
    private static boolean flashing;
    /**
     * Blink clock: flashFrame advances every 250 ms and stops after 16 frames, so a blink lasts 4
     * seconds, with items hidden on even frames.
     */
    private static int flashTimer;
    private static byte flashFrame;
    /**
     * Counts down to 0 in updateTargetingAuto. Auto fire needs 0, and drawPlayer shows the muzzle
     * flash during the first 260 ms after it is set.
     */
    private static int reloadTimer;
    private static boolean moving;
    private static boolean burning;
    /**
     * Player walk cycle: four frames, each held for 130 ms.
     */
    private static int animTimer;
    private static byte animFrame;
    /**
     * Animation clock for the active effect. updatePlayer wraps it with a period chosen per
     * effect, and drawPlayer and drawMinimap scale drawings by it.
     */
    private static int phaseTimer;
    private static int burnTimer;
    private static byte burnFrame;
    /**
     * Hazard tick timer in ms. checkHazard counts it down and updateAttacks sets it to 500 when a
     * unit hits the player.
     */
    private static int cooldown;
    /**
     * Remaining time of the active effect. When it reaches zero, effectEnded clears the effect and
     * the effect marks on units on the next updatePlayer.
     */
    private static int effectTimer;
    private static boolean effectEnded;
    /**
     * The level's placed unit count plus 10 spare slots at the end, which spawnUnit reuses in a
     * ring.
     */
    private static byte unitCapacity;
    /**
     * The player cell that chasing units path towards. It is refreshed whenever a unit sees or is
     * hit by the player.
     */
    private static byte lastTargetCol;
    private static byte lastTargetRow;
    /**
     * Output of findFreePosition, read by stepUnit straight after the call.
     */
    private static int resultX;
    private static int resultY;
    /**
     * Unit positions: the centre in whole pixels, the same centre in 16.16 (unitPosX and
     * unitPosY), and the tile (unitCol and unitRow).
     */
    private static int[] unitCenterX;
    private static int[] unitCenterY;
    private static int[] unitPosX;
    private static int[] unitPosY;
    private static byte[] unitCol;
    private static byte[] unitRow;
    /**
     * Per-unit copy of its unitStatTable row. Damage lowers column 2, so the table row keeps the
     * full health that drawUnits compares against.
     */
    private static byte[][] unitStats;
    private static byte[] unitType;
    /**
     * Unit lifecycle code. Only state 1 moves, sees, attacks and can be targeted. State 5 is
     * spawning in. destroyUnit sets 2, 3, 4 or 6. The player collects 4 and 6 by walking near
     * them. Items switch units between 0 and 1.
     */
    private static byte[] unitState;
    /**
     * Item index that destroyUnit activates, or -1 for none.
     */
    private static byte[] unitDeathItem;
    /**
     * 0 means the unit wanders inside its box; 1 means it is engaged after seeing the player or
     * being hit.
     */
    private static byte[] unitMode;
    /**
     * In mode 0: 0 walks the current route and 1 waits before picking a new destination.
     */
    private static byte[] unitSubState;
    /**
     * In mode 1: 1 plans a path to lastTargetCol and lastTargetRow, and 0 follows it.
     */
    private static byte[] unitPhase;
    private static boolean[] unitAiming;
    /**
     * Eight-way facing numbered clockwise from up: 0 up, 1 up-right, 2 right, up to 7 up-left.
     */
    private static byte[] unitFacing;
    /**
     * unitSpawns counts live units this unit has spawned. unitSpawner is the index of the unit or
     * item that spawned this one, and unitFromItem says which of the two it was, so destroyUnit
     * can decrement the right counter.
     */
    private static byte[] unitSpawns;
    private static byte[] unitSpawner;
    private static boolean[] unitFromItem;
    /**
     * Shared by several phases: the wandering wait (counts up from a negative start to 1500), the
     * spawn-in countdown, the backoff countdown after being hit and the chase give-up wait.
     */
    private static int[] unitTimer;
    private static int[] unitAttackTimer;
    /**
     * Milliseconds left to show the alert sprite after the unit first engages; -1 when the unit is
     * not engaged.
     */
    private static int[] unitAlertTimer;
    private static boolean[] unitMoving;
    private static boolean[] unitBurning;
    /**
     * 99 for none or 3 when slowed; a slowed unit moves and hits for half. effectEnded resets
     * every entry.
     */
    private static byte[] unitEffect;
    private static boolean[] unitNeedsPath;
    /**
     * Set when player fire hits a unit of type 0, 1 or 3, so it stops for unitDelays ms in chase
     * phase 0.
     */
    private static boolean[] unitBackoff;
    /**
     * Last viewEntry result from updateSight; 1 means the unit currently sees the player.
     */
    private static byte[] unitSighted;
    /**
     * Per-unit route of up to 16 cells, written by buildRoute with the unit's own starting cell at
     * index 0. routeSteps is the length and routeIndex the next entry to reach.
     */
    private static byte[][] routeCols;
    private static byte[][] routeRows;
    private static int[] routeIndex;
    private static byte[] routeSteps;
    /**
     * Wandering box: destinations are min + rand(0, spread) on each axis, both ends included.
     */
    private static byte[] unitMinCol;
    private static byte[] unitMinRow;
    private static byte[] unitSpreadX;
    private static byte[] unitSpreadY;
    private static int[] unitFrameTimer;
    private static byte[] unitFrame;
    private static int[] unitBurnTimer;
    private static byte[] unitBurnFrame;
    /**
     * Sight and attack range in tiles, derived in the constructor from the smaller half of the
     * view.
     */
    private static int maxReach;
    public static int curtainWidth;
    private static int curtainTimer;
    /**
     * Screen phase: 0 playing, 5 curtain closing, 4 curtain closed (black; exitAfterFade runs), 1
     * handed off to another screen. The game only advances in 0.
     */
    public static byte screenState;
    /**
     * The HUD is redrawn only when this is set, and drawHud clears it.
     */
    public static boolean hudDirty;
    /**
     * FIFO queue of up to 12 message ids. queueMessage appends, and updateMessages shows and
     * removes the head.
     */
    public static int[] messageIds;
    public static int messageCount;
    /**
     * Queue of icon sprite ids that runs alongside the messages. queueIcon maps icon indices
     * through iconIds, and updateMessages shifts it together with messageIds.
     */
    public static int[] messageIcons;
    public static int iconCount;
    public static int[] iconIds;
    public static boolean messageShowing;
    public static boolean bonusStage;
    public static boolean bonusRunning;
    public static byte bonusLevel;
    public static boolean alternateTheme;
    private static Random rng;
    /**
     * [0] and [1] are the view centre in world pixels. [2] and [3] are the previous centre, which
     * mapView.scroll needs.
     */
    private static int[] camera;
    /**
     * One-shot input latches set by keyPressed and consumed, and cleared, by updatePlayer.
     */
    private static boolean firePressed;
    private static boolean nextWeapon;
    private static boolean nextItem;
    private static boolean useHeld;
    private static boolean frozen;
    public static boolean useItem;
    /**
     * Tiles from the unit to the player as measured by updateSight, or -1 when out of reach or
     * blocked. It feeds the hit chance, the aim reach and the targeting order.
     */
    private static byte[] unitTargetDist;
    /**
     * Cell struck by the last auto shot: the target's cell on a hit, or a nearby free cell on a
     * miss.
     */
    private static byte shotCol;
    private static byte shotRow;
    private static boolean resetHighlight;
    /**
     * Set when the player or a unit changes tile or the player turns. updateSight does its full
     * re-check only on frames where this is set.
     */
    private static boolean pathDirty;

    /**
     * Three key sequences compared one key at a time in keyPressed. Each index counts the keys
     * matched so far, and a wrong key resets that count to 0.
     */
    private static byte[] cheatNextLevel;
    private static byte cheatNextLevelIndex;
    private static byte[] cheatHeal;
    private static byte cheatHealIndex;
    private static byte[] cheatItems;
    private static byte cheatItemsIndex;

    /**
     * The map's structure count plus one spare last slot. addStructure reuses that slot for every
     * grenade and mine fire, so each new one replaces the previous one.
     */
    private static byte structureCount;
    private static byte[] structCol;
    private static byte[] structRow;
    /**
     * Eight flags per structure, one per neighbour in the order (-1,-1), (0,-1), (1,-1), (-1,0),
     * (1,0), (-1,1), (0,1), (1,1). ignite sets a flag to 1 when fire spreads there; near the end
     * of burning, random flags become 3.
     */
    private static byte[][] structArea;
    private static byte[] structKind;
    /**
     * Structure state: 0 intact or active, 2 igniting, 1 burning, 3 burnt out, 4 waiting on a
     * timer. Kinds 2 and 5 only cycle between 0 and 4.
     */
    private static byte[] structState;
    private static int[] structTimer;
    private static byte[] structFrame;
    /**
     * Tile id written into the map when a structure of each kind 0 to 4 finishes igniting. -1
     * keeps the current tile.
     */
    private static final short[] structTileIds;

    /**
     * A* working arrays, one entry per cell: path cost so far in tenths of a tile (10 straight, 14
     * diagonal), Manhattan distance to the target in tiles, parent cell, a 1-based binary heap of
     * open cells, and the cell state (0 unseen, 1 closed, 2 open).
     */
    private static short[] pathG;
    private static byte[] pathCost;
    private static short[] pathParent;
    private static short[] pathHeap;
    private static byte[] pathState;
    /**
     * The cell the last findPath stopped at: the target when it was reached, otherwise the start
     * cell.
     */
    private static short pathTarget;
    private static int pathExpanded;
    private static int pathHeapSize;

    private static int wallCount;
    /**
     * Wall segments from the map, given as two end coordinates plus a sprite id that loadMap picks
     * from the segment's style and direction.
     */
    private static byte[] wallX1;
    private static byte[] wallY1;
    private static byte[] wallX2;
    private static byte[] wallY2;
    private static short[] wallSprite;

    private static Emitter smokeEmitter;
    private static Emitter fireEmitter;
    private static Emitter debrisEmitter;
    private static Emitter hitEmitter;
    private static Emitter dustEmitter;

    /**
     * One timer shared by all spawning units, so together they make at most one dust puff per 100
     * ms.
     */
    private static int sparkTimer;
    /**
     * Next reuse slot among the last 10 entries of the unit and item arrays. When a slot passes
     * capacity it wraps back to capacity - 10.
     */
    private static short nextUnitSlot;
    private static short nextItemSlot;
    /**
     * Set by the pause key. update posts screen 11 on its next call instead of doing so inside the
     * key handler.
     */
    private boolean returnRequested = false;
    /**
     * HUD icon sprite per item slot: medpack, trip mine, grenade, stunner, shield, cloaker, drone
     * gun, scanner.
     */
    private static final short[] itemIcons =
    {
        282, 303, 301, 281, 285, 284, 302, 283
    };
    /**
     * die sets dying and a 1500 ms countdown. updatePlayer runs the countdown and then calls die
     * again to finish.
     */
    private static boolean dying;
    private static int deathTicks;
    /**
     * On level 11, kills since the level began; once one unit has been turned into the special
     * drop, no more are.
     */
    private static byte killCount;
    private static boolean specialDropped;
    /**
     * The level's placed item count plus 10 spare slots for items spawned at run time.
     */
    private static int itemCapacity;
    /**
     * For type 6 items, 7 plus the stored byte: 7 to 13 add to item slot 0 to 6, and 14 gives
     * energy. Type 8 keeps the stored byte as its icon index.
     */
    private static byte[] itemSubtype;
    /**
     * itemActive goes false when an item is used up. itemVisible hides an item and stops it
     * triggering. itemToggled is the on or off state of switch items.
     */
    private static boolean[] itemActive;
    private static boolean[] itemVisible;
    private static boolean[] itemToggled;
    private static byte[] itemType;
    /**
     * Uses left. Above 0 it counts down on each firing and deactivates the item at 0. Zero or a
     * negative value never runs out.
     */
    private static byte[] itemCounter;
    /**
     * Activations swallowed before the item fires. For example, 2 means the second call fires, and
     * every call after that fires too.
     */
    private static byte[] itemDelay;
    private static byte[] itemCol;
    private static byte[] itemRow;
    /**
     * 16.16 pixel position of moving or placed items (types 12 to 15). Other items use only their
     * cell.
     */
    private static int[] itemPixelX;
    private static int[] itemPixelY;
    /**
     * Item size in tiles for trigger rectangles, covers and switch areas.
     */
    private static byte[] itemW;
    private static byte[] itemH;
    /**
     * Six counts for types 0 and 6: messages, units to set to state 1, units to set to state 0,
     * items to show, items to hide, and items to activate. itemData stores the entries in the same
     * order.
     */
    private static byte[][] itemSpec;
    private static byte[][] itemData;
    private static int[] itemTimer;
    /**
     * Shared four-phase clock of 100 ms per phase, which items and pickups use for blinking and
     * corner pulses.
     */
    private static int animTick;
    private static byte animPhase;
    /**
     * Tile pairs for switch items: each even index holds a tile and the next odd index its
     * switched form. activateItem type 4 moves one step forward when turning on and one step back
     * when turning off; for example, 7 becomes 87 and 87 becomes 7 again.
     */
    private static final short[] tileSwap =
    {
        7, 87, 15, 88, 61, 91, 23, 92, 24, 90, 56, 89
    };

    /**
     * Ring of 12 short sprite animations. A slot is free while fxX is -1, and addFx overwrites the
     * oldest slot when all are taken.
     */
    private static int[] fxX;
    private static int[] fxY;
    private static byte[] fxKind;
    private static short[] fxDuration;
    private static short[] fxDelay;
    private static short[] fxAge;
    private static byte[] fxRepeats;
    private static short fxSlot;

    static
    {
        viewWidth = 176;
        viewHeight = 204 - hudHeight;
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        // The bars end before sprite 275's width at the right edge of the view.
        rightEdge = viewWidth - Resources.spriteTable[275][2];
        leftEdge = Resources.spriteTable[274][2];
        segWidth = Resources.spriteTable[277][2];
        barTop = viewHeight + Resources.spriteTable[296][3];
        barBottom = barTop + Resources.spriteTable[277][3] + 1;
        // Integer division drops the last partial segment, so one more is added and the tiled bar
        // reaches rightEdge.
        segCount = 1 + (rightEdge - leftEdge) / segWidth;
        effectDurations = new int[]
        {
            0, 0, 0, 0, 0, 0, 0, 0
        };
        effectDurations[3] = 5000;
        effectDurations[4] = 6000;
        effectDurations[5] = 10000;
        effectDurations[7] = 10000;
        messageIds = new int[12];
        camera = new int[]
        {
            0, 0, 0, 0
        };
        // Indexed by structKind. Kinds 2 and 3 are -1, so their burning leaves the map tile
        // unchanged.
        structTileIds = new short[]
        {
            63, 84, -1, -1, 85
        };
        fxX = new int[12];
        fxY = new int[12];
        fxKind = new byte[12];
        fxDuration = new short[12];
        fxDelay = new short[12];
        fxAge = new short[12];
        fxRepeats = new byte[12];
    }

    public Game()
    {
        // Icon sprite ids that queueIcon looks up by index, with 6 as the last index.
        messageIcons = new int[12];
        iconIds = new int[]
        {
            310, 307, 306, 309, 304, 305, 308
        };
        // About 70 % of the smaller half view, in 12-pixel tiles, using 16.16 arithmetic. If
        // halfWidth 88 is the smaller half: (88 << 16) * 70 / 100 = 4037017, divided by 12 gives
        // 336418, and shifting right by 16 gives 5 tiles.
        if (halfWidth < halfHeight)
            maxReach = ((halfWidth << 16) * 70 / 100) / 12 >> 16;
        else
            maxReach = ((halfHeight << 16) * 70 / 100) / 12 >> 16;
        // A very short view would otherwise give sight ranges of 0 or 1 tile.
        if (maxReach < 2)
            maxReach = 2;
        // Seeded from the clock, so rand gives a different sequence each run.
        rng = new Random(System.currentTimeMillis());
    }

    /**
     * Drops the view and the five emitters so they can be collected. update and paint both use
     * them, so buildLevel must run again before the next frame.
     */
    public final static void releaseViews()
    {
        mapView = null;
        fireEmitter = null;
        smokeEmitter = null;
        debrisEmitter = null;
        hitEmitter = null;
        dustEmitter = null;

        System.gc();
    }

    public final static void loadMap(final int map)
    {
        int pos = 0;
        // Resource 54 lists six groups, one per class 0 to 5. Each group is a count byte followed
        // by that many tile ids, read as 0 to 255.
        Resources.load(54);
        final byte[] kindData = (byte[])Resources.get(54);
        tileKind = new byte[128];
        for (byte kind = 0; kind < 6; ++kind)
        {
            final int count = unsigned(kindData[pos++]);
            for (int j = 0; j < count; ++j)
            {
                final int tile = unsigned(kindData[pos++]);
                tileKind[tile] = kind;
            }
        }
        // The class table is kept after the resource is freed.
        Resources.unload(54);
        System.gc();
        int offset = 0;
        // Map resource layout: columns, rows and structure count, one tile byte per cell, an
        // overlay flag with an optional overlay layer, then the walls.
        final short resourceId = Launcher.mapIds[map];
        Resources.load(resourceId);
        final byte[] data = (byte[])Resources.get(resourceId);
        mapCols = data[offset++];
        mapRows = data[offset++];
        tiles = new byte[mapCols * mapRows];
        structureCount = data[offset++];
        // One extra slot at the end is kept for addStructure.
        ++structureCount;
        structFrame = new byte[structureCount];
        structTimer = new int[structureCount];
        structState = new byte[structureCount];
        structArea = new byte[structureCount][8];
        structKind = new byte[structureCount];
        structCol = new byte[structureCount];
        structRow = new byte[structureCount];
        // Cells default to -1, and only tiles that are present are copied in.
        for (int k = 0; k < tiles.length; ++k)
        {
            tiles[k] = -1;
        }
        int slot = 0;
        for (int l = 0; l < tiles.length; ++l)
        {
            final byte tile = data[offset++];
            // Every class-4 tile gets the next structure slot in row-major scan order. Tiles 54,
            // 83 and 86 set fixed kinds. For example, a class-4 tile at index 37 on a 10-column
            // map becomes a structure at column 7, row 3.
            if (structureCount > 0 && tile != -1 && tileKind[tile] == 4)
            {
                structTimer[slot] = 0;
                structState[slot] = 0;
                if (tile == 54)
                {
                    structKind[slot] = 0;
                }
                else if (tile == 83)
                {
                    structKind[slot] = 1;
                }
                else if (tile == 86)
                {
                    structKind[slot] = 4;
                }
                else if (tile == 53 || tile == 46)
                {
                    // Tiles 46 and 53 become cycling structures. They start in state 4 with a
                    // negative timer, so each first turns active after a random 1 to 10 seconds.
                    if (tile == 46)
                    {
                        structKind[slot] = 2;
                    }
                    else
                    {
                        structKind[slot] = 5;
                    }
                    structTimer[slot] = -rand(1000, 10000);
                    structState[slot] = 4;
                }
                structCol[slot] = (byte)(l % mapCols);
                structRow[slot] = (byte)(l / mapCols);
                structFrame[slot] = 0;
                ++slot;
            }
            if (tile != -1)
            {
                tiles[l] = tile;
            }
        }
        // Must come after the scan. Tile 46 needs class 4 while scanning to get its structure
        // slot, and class 3 afterwards so that checkHazard treats it as a hazard only while its
        // structure is active.
        tileKind[46] = 3;
        // A flag byte of 1 means a second layer of mapCols * mapRows tile bytes follows.
        hasOverlay = (data[offset++] == 1);
        if (hasOverlay)
        {
            overlay = new byte[mapCols * mapRows];
            for (int k = 0; k < overlay.length; ++k)
            {
                overlay[k] = -1;
                final byte tile;
                if ((tile = data[offset++]) != -1)
                {
                    overlay[k] = tile;
                }
            }
        }
        // Each wall is four coordinate bytes, a group byte and a style byte. The group byte
        // selects between two sprite sets, and in some styles horizontal and vertical segments get
        // different sprites.
        wallCount = data[offset++];
        wallX1 = new byte[wallCount];
        wallY1 = new byte[wallCount];
        wallX2 = new byte[wallCount];
        wallY2 = new byte[wallCount];
        wallSprite = new short[wallCount];
        for (int w = 0; w < wallCount; ++w)
        {
            wallX1[w] = data[offset++];
            wallY1[w] = data[offset++];
            wallX2[w] = data[offset++];
            wallY2[w] = data[offset++];
            if (data[offset++] == 0)
            {
                switch (data[offset++])
                {
                    case 0:
                        wallSprite[w] = 103;
                        break;
                    case 1:
                        if (wallX1[w] != wallX2[w])
                        {
                            wallSprite[w] = 102;
                            break;
                        }
                        wallSprite[w] = 101;
                        break;
                    case 2:
                        if (wallX1[w] != wallX2[w])
                        {
                            wallSprite[w] = 108;
                        }
                        break;
                    case 3:
                        wallSprite[w] = 109;
                        break;
                    default:
                        break;
                }
            }
            else
            {
                switch (data[offset++])
                {
                    case 1:
                        if (wallX1[w] != wallX2[w])
                        {
                            wallSprite[w] = 106;
                            break;
                        }
                        wallSprite[w] = 104;
                        break;
                    case 2:
                        if (wallX1[w] != wallX2[w])
                        {
                            wallSprite[w] = 110;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        Resources.unload(resourceId);
        System.gc();
    }

    /**
     * Level resource layout: player cell, unit count, 9 bytes per unit, item count, then 8 bytes
     * per item followed by a payload whose format depends on the item type. loadMap must have run
     * first, because spawn spreads and map changes here rely on the map arrays.
     */
    public final static void loadLevel(final int level)
    {
        levelIndex = (byte)level;
        prevLevel = levelIndex;
        int pos = 0;
        final short resourceId = Launcher.levelIds[level];
        Resources.load(resourceId);
        final byte[] data = (byte[])Resources.get(resourceId);
        playerCol = data[pos++];
        playerRow = data[pos++];
        unitCapacity = data[pos++];
        // 10 spare slots are added for units spawned during play, and the ring of spare slots
        // starts just after the placed units.
        unitCapacity += 10;
        nextUnitSlot = (short)(unitCapacity - 10);
        unitCol = new byte[unitCapacity];
        unitRow = new byte[unitCapacity];
        unitCenterX = new int[unitCapacity];
        unitCenterY = new int[unitCapacity];
        unitPosX = new int[unitCapacity];
        unitPosY = new int[unitCapacity];
        unitFacing = new byte[unitCapacity];
        unitSpawns = new byte[unitCapacity];
        unitSpawner = new byte[unitCapacity];
        unitFromItem = new boolean[unitCapacity];
        routeIndex = new int[unitCapacity];
        unitStats = new byte[unitCapacity][6];
        unitType = new byte[unitCapacity];
        unitState = new byte[unitCapacity];
        unitDeathItem = new byte[unitCapacity];
        unitAiming = new boolean[unitCapacity];
        unitMode = new byte[unitCapacity];
        unitSubState = new byte[unitCapacity];
        unitPhase = new byte[unitCapacity];
        unitTimer = new int[unitCapacity];
        unitAttackTimer = new int[unitCapacity];
        unitAlertTimer = new int[unitCapacity];
        unitSighted = new byte[unitCapacity];
        unitMoving = new boolean[unitCapacity];
        unitBackoff = new boolean[unitCapacity];
        unitNeedsPath = new boolean[unitCapacity];
        unitBurning = new boolean[unitCapacity];
        unitEffect = new byte[unitCapacity];
        routeCols = new byte[unitCapacity][16];
        routeRows = new byte[unitCapacity][16];
        routeSteps = new byte[unitCapacity];
        unitTargetDist = new byte[unitCapacity];
        unitFrameTimer = new int[unitCapacity];
        unitFrame = new byte[unitCapacity];
        unitBurnTimer = new int[unitCapacity];
        unitBurnFrame = new byte[unitCapacity];
        unitMinCol = new byte[unitCapacity];
        unitMinRow = new byte[unitCapacity];
        unitSpreadX = new byte[unitCapacity];
        unitSpreadY = new byte[unitCapacity];
        // Per unit: cell, type, state, death item, wandering box origin and spread.
        for (int i = 0; i < unitCapacity - 10; ++i)
        {
            unitCol[i] = data[pos++];
            unitRow[i] = data[pos++];
            unitType[i] = data[pos++];
            unitState[i] = data[pos++];
            unitDeathItem[i] = data[pos++];
            unitMinCol[i] = data[pos++];
            unitMinRow[i] = data[pos++];
            unitSpreadX[i] = data[pos++];
            unitSpreadY[i] = data[pos++];
        }
        itemCapacity = data[pos++];
        // Sized before the 10 spare slots are added, so the blink list holds as many entries as
        // there are placed items.
        flashList = new byte[itemCapacity];
        itemCapacity += 10;
        nextItemSlot = (short)(itemCapacity - 10);
        itemSubtype = new byte[itemCapacity];
        itemActive = new boolean[itemCapacity];
        itemVisible = new boolean[itemCapacity];
        itemToggled = new boolean[itemCapacity];
        itemType = new byte[itemCapacity];
        itemCounter = new byte[itemCapacity];
        itemDelay = new byte[itemCapacity];
        itemCol = new byte[itemCapacity];
        itemRow = new byte[itemCapacity];
        itemPixelX = new int[itemCapacity];
        itemPixelY = new int[itemCapacity];
        itemW = new byte[itemCapacity];
        itemH = new byte[itemCapacity];
        itemData = new byte[itemCapacity][];
        itemSpec = new byte[itemCapacity][];
        itemTimer = new int[itemCapacity];
        // Per item: cell, size in tiles, use counter, delay, visibility flag and type. Every
        // placed item starts active and not toggled.
        for (int j = 0; j < itemCapacity - 10; ++j)
        {
            itemCol[j] = data[pos++];
            itemRow[j] = data[pos++];
            itemW[j] = data[pos++];
            itemH[j] = data[pos++];
            itemActive[j] = true;
            itemToggled[j] = false;
            itemCounter[j] = data[pos++];
            itemDelay[j] = data[pos++];
            itemVisible[j] = (data[pos++] == 1);
            itemType[j] = data[pos++];
            byte total = 0;
            switch (itemType[j])
            {
                case 0:
                {
                    // Type 0 trigger: six counts, an icon byte when there is at least one message
                    // (otherwise -1 at index 0), then the entries for each count in order from
                    // index 1. activateItem walks them with a cursor that starts at 1.
                    itemSpec[j] = new byte[6];
                    for (int k = 0; k < itemSpec[j].length; ++k)
                    {
                        itemSpec[j][k] = data[pos++];
                        total += itemSpec[j][k];
                    }
                    itemData[j] = new byte[1 + total];
                    final byte[] entries = itemData[j];
                    if (itemSpec[j][0] > 0)
                    {
                        entries[0] = data[pos++];
                    }
                    else
                    {
                        entries[0] = -1;
                    }
                    byte next = 1;
                    for (int k = 0; k < itemSpec[j].length; ++k)
                    {
                        byte remaining = itemSpec[j][k];
                        while (remaining != 0)
                        {
                            entries[next] = data[pos++];
                            --remaining;
                            ++next;
                        }
                    }
                    itemData[j] = entries;
                    break;
                }
                // Type 1 route order: a count of unit indices stored from index 2, then the
                // destination column and row stored at indices 0 and 1.
                case 1:
                {
                    final byte count = data[pos++];
                    itemData[j] = new byte[2 + count];
                    for (int k = 2; k < count + 2; ++k)
                    {
                        itemData[j][k] = data[pos++];
                    }
                    itemData[j][0] = data[pos++];
                    itemData[j][1] = data[pos++];
                    break;
                }
                case 2:
                {
                    itemData[j] = new byte[1];
                    itemData[j][0] = data[pos++];
                    break;
                }
                case 3:
                {
                    itemData[j] = new byte[1];
                    itemData[j][0] = data[pos++];
                    break;
                }
                case 4:
                {
                    // A switch item placed hidden is switched once while loading, so its tiles
                    // start in the switched form. activateItem skips the view refresh while
                    // mapView is null.
                    if (!itemVisible[j])
                    {
                        activateItem(j, -1);
                    }
                    break;
                }
                case 6:
                {
                    // Type 6 pickup: a subtype byte offset by 7 and counts 1 to 5 only. Count 0
                    // stays 0, so there are no messages, and the entries start at index 0, which
                    // matches the cursor of 0 in activateItem.
                    itemSubtype[j] = (byte)(data[pos++] + 7);
                    itemSpec[j] = new byte[6];
                    for (int k = 1; k < itemSpec[j].length; ++k)
                    {
                        itemSpec[j][k] = data[pos++];
                        total += itemSpec[j][k];
                    }
                    itemData[j] = new byte[total];
                    final byte[] entries = itemData[j];
                    byte next = 0;
                    for (int k = 0; k < itemSpec[j].length; ++k)
                    {
                        byte remaining = itemSpec[j][k];
                        while (remaining != 0)
                        {
                            entries[next] = data[pos++];
                            --remaining;
                            ++next;
                        }
                    }
                    break;
                }
                case 7:
                {
                    // Type 7: a list of item indices that activateItem fires together.
                    final byte count = data[pos++];
                    itemData[j] = new byte[count];
                    for (int k = 0; k < count; ++k)
                    {
                        itemData[j][k] = data[pos++];
                    }
                    break;
                }
                case 8:
                {
                    // Type 8: message ids at index 1 onward and an icon index in itemSubtype.
                    final byte count = data[pos++];
                    itemData[j] = new byte[1 + count];
                    itemSubtype[j] = data[pos++];
                    for (int k = 1; k < count + 1; ++k)
                    {
                        itemData[j][k] = data[pos++];
                    }
                    break;
                }
                case 9:
                {
                    // Moves the player start onto this item during the end sequence when the
                    // stored level byte matches prevLevel. Earlier in this method prevLevel was
                    // set to the level being loaded.
                    if (prevLevel == data[pos++] && endSequence)
                    {
                        playerCol = itemCol[j];
                        playerRow = itemRow[j];
                    }
                    break;
                }
                case 11:
                {
                    // Type 11 spawner: [0] unit type, [1] live units it has spawned (starting at
                    // 0), [2] spawn period in seconds.
                    itemData[j] = new byte[3];
                    itemData[j][0] = data[pos++];
                    itemData[j][1] = 0;
                    itemData[j][2] = data[pos++];
                    break;
                }
                default:
                    break;
            }
        }
        Resources.unload(resourceId);
        System.gc();
    }

    /**
     * Places a unit of the given type in the next spare slot. It starts in state 5, so updateUnits
     * plays a 600 ms spawn-in before the unit acts. Any spawned unit still in that slot is
     * overwritten.
     */
    private static void spawnUnit(final byte type, final byte col, final byte row, final byte distance, final byte direction, final boolean fromSpawner, final int spawnerIndex)
    {
        unitCol[nextUnitSlot] = col;
        unitRow[nextUnitSlot] = row;
        unitCenterX[nextUnitSlot] = unitCol[nextUnitSlot] * 12 + 6;
        unitCenterY[nextUnitSlot] = unitRow[nextUnitSlot] * 12 + 6;
        unitPosX[nextUnitSlot] = unitCenterX[nextUnitSlot] << 16;
        unitPosY[nextUnitSlot] = unitCenterY[nextUnitSlot] << 16;
        unitType[nextUnitSlot] = type;
        unitTargetDist[nextUnitSlot] = distance;
        unitFromItem[nextUnitSlot] = fromSpawner;
        unitSpawner[nextUnitSlot] = (byte)spawnerIndex;
        System.arraycopy(unitStatTable[unitType[nextUnitSlot]], 0, unitStats[nextUnitSlot], 0, 6);
        // On easy (difficulty 0), on the first two levels, spawned units start with half health.
        if (Launcher.difficulty == 0 && levelIndex < 2)
        {
            unitStats[nextUnitSlot][2] >>= 1;
        }
        // A 7 by 7 wandering box centred on the spawn cell: min is col - 3 and rand(0, 6) is
        // added.
        unitMinCol[nextUnitSlot] = (byte)(col - 3);
        unitMinRow[nextUnitSlot] = (byte)(row - 3);
        unitSpreadX[nextUnitSlot] = 6;
        unitSpreadY[nextUnitSlot] = 6;
        unitTimer[nextUnitSlot] = 0;
        unitFacing[nextUnitSlot] = direction;
        unitNeedsPath[nextUnitSlot] = true;
        unitMoving[nextUnitSlot] = false;
        unitSubState[nextUnitSlot] = 0;
        unitPhase[nextUnitSlot] = 1;
        unitMode[nextUnitSlot] = 0;
        unitEffect[nextUnitSlot] = 99;
        unitDeathItem[nextUnitSlot] = -1;
        unitState[nextUnitSlot] = 5;
        unitTimer[nextUnitSlot] = 600;
        // The new unit chases the player's current cell once it engages.
        lastTargetCol = playerCol;
        lastTargetRow = playerRow;
        // Wraps so that only the last 10 slots are reused, and placed units are never overwritten.
        ++nextUnitSlot;
        if (nextUnitSlot >= unitCapacity)
        {
            nextUnitSlot = (short)(unitCapacity - 10);
        }
    }

    /**
     * Puts an item of type 12 to 16 in the next spare item slot at the player's cell. Its pixel
     * position starts at the player, raised by half the height of sprite 153; types 12 and 13 are
     * set back to the player's centre.
     */
    private static void spawnItem(final byte type, final byte col, final byte row, final byte direction)
    {
        itemType[nextItemSlot] = type;
        itemCol[nextItemSlot] = col;
        itemRow[nextItemSlot] = row;
        itemPixelX[nextItemSlot] = playerX;
        itemPixelY[nextItemSlot] = playerY - (Resources.spriteTable[153][5] << 15);
        itemActive[nextItemSlot] = true;
        itemToggled[nextItemSlot] = false;
        itemVisible[nextItemSlot] = true;
        itemW[nextItemSlot] = 1;
        itemH[nextItemSlot] = 1;
        itemCounter[nextItemSlot] = 1;
        switch (type)
        {
            case 12:
            {
                itemPixelY[nextItemSlot] += Resources.spriteTable[153][5] << 15;
                break;
            }
            case 13:
            {
                itemPixelY[nextItemSlot] += Resources.spriteTable[153][5] << 15;
                // Drone data: [0] facing, [1] target unit with 99 for none, [2] distance to that
                // target.
                itemData[nextItemSlot] = new byte[3];
                itemData[nextItemSlot][0] = direction;
                itemData[nextItemSlot][1] = 99;
                itemData[nextItemSlot][2] = 10;
                break;
            }
            case 14:
            {
                itemData[nextItemSlot] = new byte[1];
                itemData[nextItemSlot][0] = direction;
                break;
            }
            case 15:
            {
                itemData[nextItemSlot] = new byte[1];
                itemData[nextItemSlot][0] = direction;
                // A counter of -1 never runs out, so the seeker stays active until moveSeeker hits
                // a wall or it strikes a unit.
                itemCounter[nextItemSlot] = -1;
                break;
            }
            case 16:
            {
                itemCounter[nextItemSlot] = -1;
                // Starts the level clock and replaces all playing sounds with sound 31, played
                // with -1.
                timedMode = true;
                Sound.stopAll();
                Sound.play(31, -1);
                break;
            }
            default:
                break;
        }
        ++nextItemSlot;
        if (nextItemSlot >= itemCapacity)
        {
            nextItemSlot = (short)(itemCapacity - 10);
        }
    }

    /**
     * Always writes the spare last structure slot as kind 3. Callers call ignite on that slot
     * straight after.
     */
    private static void addStructure(final byte col, final byte row)
    {
        structCol[structureCount - 1] = col;
        structRow[structureCount - 1] = row;
        structState[structureCount - 1] = 0;
        structTimer[structureCount - 1] = 0;
        structFrame[structureCount - 1] = 0;
        structKind[structureCount - 1] = 3;
    }

    /**
     * Resets per-level play state. It reads mapCols, mapRows, flashList and the unit arrays, so
     * loadMap and loadLevel must have run first; startLevel calls it.
     */
    private static void resetLevel()
    {
        final int size = mapCols * mapRows;
        pathG = new short[size];
        pathCost = new byte[size];
        pathParent = new short[size];
        // The heap is 1-based, so one extra entry is needed for index 0, plus one more.
        pathHeap = new short[size + 2];
        pathState = new byte[size];
        hudDirty = true;
        firePressed = false;
        timedMode = false;
        timerSeconds = 0;
        timerTicks = 0;
        autoAim = false;
        nextWeapon = false;
        nextItem = false;
        useItem = false;
        resetHighlight = false;
        pathDirty = true;
        selectedItem = 3;
        targetUnit = 99;
        targetStructure = 99;
        flashing = false;
        for (byte b = 0; b < flashList.length; ++b)
        {
            flashList[b] = -1;
        }
        reloadTimer = 0;
        // Fits the map's larger side into the view's smaller side. For example, a 30 by 20 map in
        // a view whose smaller side is 150 gives 150 / 30 = 5 pixels per tile.
        tileScale = ((mapCols > mapRows) ? ((viewWidth > viewHeight) ? ((viewHeight << 16) / mapCols >> 16) : ((viewWidth << 16) / mapCols >> 16)) : ((viewWidth > viewHeight) ? ((viewHeight << 16) / mapRows >> 16) : ((viewWidth << 16) / mapRows >> 16)));
        cheatNextLevelIndex = 0;
        cheatItemsIndex = 0;
        cheatHealIndex = 0;
        cheatNextLevel = new byte[]
        {
            12, 15, 16, 16, 13
        };
        cheatItems = new byte[]
        {
            14, 18, 16, 17
        };
        cheatHeal = new byte[]
        {
            16, 16, 17, 18, 12, 15
        };
        // Centre of the start tile in pixels: column 2 gives x = 30.
        playerTileX = playerCol * 12 + 6;
        playerTileY = playerRow * 12 + 6;
        playerX = playerTileX << 16;
        playerY = playerTileY << 16;
        facing = 4;
        moving = false;
        burning = false;
        targetUnit = 99;
        targetStructure = 99;
        // saveData layout: [0] level, [1] checkpoint, [2] health, [3] energy, [4..11] items owned,
        // [12..19] item counts, [20..23] weapons owned, [24] difficulty.
        health = Launcher.saveData[2];
        energy = Launcher.saveData[3];
        itemOwned = new byte[8];
        itemCount = new byte[8];
        for (int i = 0; i < 8; ++i)
        {
            itemOwned[i] = Launcher.saveData[4 + i];
            itemCount[i] = Launcher.saveData[12 + i];
        }
        weaponOwned = new byte[4];
        for (int i = 0; i < 4; ++i)
        {
            weaponOwned[i] = Launcher.saveData[20 + i];
        }
        killCount = 0;
        specialDropped = false;
        selectedItem = 7;
        currentScreen = Launcher.game;
        // Only placed units are reset here; spare slots are filled later by spawnUnit.
        for (int i = 0; i < unitCapacity - 10; ++i)
        {
            // A random negative start staggers the first wait of each wandering unit by 0 to 1.5
            // seconds.
            unitTimer[i] = -rand(0, 1500);
            unitCenterX[i] = unitCol[i] * 12 + 6;
            unitCenterY[i] = unitRow[i] * 12 + 6;
            unitPosX[i] = unitCenterX[i] << 16;
            unitPosY[i] = unitCenterY[i] << 16;
            unitFacing[i] = 4;
            unitNeedsPath[i] = true;
            unitMoving[i] = false;
            System.arraycopy(unitStatTable[unitType[i]], 0, unitStats[i], 0, 6);
            // On levels 0 and 1, placed units start with half health; for example, 25 becomes 12.
            if (levelIndex < 2)
            {
                unitStats[i][2] >>= 1;
            }
            unitSpawns[i] = -1;
            unitSpawner[i] = -1;
            unitFromItem[i] = false;
            unitSubState[i] = 0;
            unitPhase[i] = 0;
            unitMode[i] = 0;
            unitTargetDist[i] = -1;
            unitEffect[i] = 99;
        }
    }

    /**
     * Called when this screen becomes current. It drops held movement and asks for a full clear on
     * the next paint.
     */
    public final void enter()
    {
        moveFlags = 0;
        justEntered = true;
        currentScreen = this;
    }

    /**
     * Shows the head of the message queue with Launcher.showMessage and shifts both queues down by
     * one. Each call shows at most one message. When the queue is empty, the game screen is
     * current and returning is set, it clears messageShowing so that update can leave the level.
     */
    public final static void updateMessages()
    {
        if (messageCount > 0)
        {
            messageShowing = true;
            Launcher.showMessage(messageIds[0], new String[1]);
            --messageCount;
            for (int i = 0; i < messageIds.length - 1; ++i)
            {
                messageIds[i] = messageIds[i + 1];
            }
            if (iconCount > 0)
            {
                --iconCount;
                for (int j = 0; j < messageIcons.length - 1; ++j)
                {
                    messageIcons[j] = messageIcons[j + 1];
                }
            }
            return;
        }
        if (returning && Navigator.current() instanceof Game)
        {
            messageShowing = false;
        }
    }

    /**
     * -1 means no icon. When the queue is full, the icon is dropped.
     */
    private static void queueIcon(final int icon)
    {
        if (icon == -1)
        {
            return;
        }
        if (iconCount < messageIcons.length)
        {
            messageIcons[iconCount] = iconIds[icon];
            ++iconCount;
        }
    }

    /**
     * Adds a message unless the queue is full or the id is already in one of the first 11 entries,
     * and returns whether it was added. Some ids have side effects: 30 starts the beam, 49, 55 and
     * 65 give and equip weapons 1, 2 and 3, and 55 also starts a fade towards phase 3.
     */
    private static boolean queueMessage(final int message)
    {
        if (messageCount < messageIds.length)
        {
            for (int i = 0; i < messageIds.length - 1; ++i)
            {
                if (messageIds[i] == message)
                {
                    return false;
                }
            }

            if (message == 30)
            {
                beamActive = true;
            }
            else if (message == 49)
            {
                weaponOwned[1] = 1;
                weapon = 1;
            }
            else if (message == 55)
            {
                weaponOwned[2] = 1;
                weapon = 2;
            }
            else if (message == 65)
            {
                weaponOwned[3] = 1;
                weapon = 3;
            }
            if (message == 55)
            {
                pendingState = 3;
                screenState = 5;
            }
            messageIds[messageCount] = message;
            ++messageCount;
            return true;
        }
        return false;
    }

    /**
     * Advances all five particle emitters; buildLevel must have created them.
     */
    private void updateEmitters(final int dt)
    {
        smokeEmitter.update(dt);
        fireEmitter.update(dt);
        debrisEmitter.update(dt);
        hitEmitter.update(dt);
        dustEmitter.update(dt);
    }

    /**
     * Every 25 ms the curtain grows by 6 pixels. A death fade (pendingState 1) closes vertically
     * until it passes screenHeight + 12; otherwise it closes horizontally until it passes half the
     * screen width + 12. For example, on a 176-pixel-wide screen that takes 17 steps, about 425
     * ms.
     */
    private void updateCurtain(final int dt)
    {
        curtainTimer += dt;
        if (curtainTimer > 25)
        {
            curtainTimer = 0;
            curtainWidth += 6;
            if (pendingState == 1)
            {
                if (curtainWidth > screenHeight + 12)
                    screenState = 4;
            }
            else if (curtainWidth > (screenWidth >> 1) + 12)
                screenState = 4;
        }
    }

    /**
     * Player update: death countdown, burning, item effect timers, fire, weapon and item
     * selection, item use, then movement with collision, pickups and camera.
     */
    private static void updatePlayer(final int dt)
    {
        // While dying, the player does nothing else. When the 1500 ms countdown ends, the second
        // call to die finishes the death.
        if (dying)
        {
            deathTicks -= dt;
            if (deathTicks <= 0)
            {
                die();
            }
            return;
        }
        // Is reset at the start of every player update.
        resetHighlight = false;
        // Kept so that a turn without a tile change still sets pathDirty.
        final byte oldFacing = facing;
        // Burning (in a hazard or fire): every 100 ms one frame, and every third frame costs 1
        // health. After 54 frames (5.4 s, 18 health) it ends. Each movement key press adds 4
        // frames, which shortens it.
        if (burning)
        {
            burnTimer += dt;
            if (burnTimer > 100)
            {
                burnTimer = 0;
                ++burnFrame;
                if (burnFrame % 3 == 0)
                {
                    --health;
                    hudDirty = true;
                    if (health <= 0)
                    {
                        die();
                    }
                }
                if (burnFrame >= 54)
                {
                    burning = false;
                    burnFrame = 0;
                }
            }
        }
        // Wraps the effect animation clock with a period per effect: slot 3 every 5000 >> 4 = 312
        // ms, slot 4 every 6000 >> 5 = 187 ms, slot 5 every 10000 >> 5 = 312 ms, and slot 7 once
        // over its full 10000 ms.
        if (activeEffect != 99)
        {
            phaseTimer += dt;
            switch (activeEffect)
            {
                case 3:
                {
                    if (phaseTimer > effectDurations[activeEffect] >> 4)
                    {
                        phaseTimer = 0;
                    }
                    break;
                }
                case 4:
                case 5:
                {
                    if (phaseTimer > effectDurations[activeEffect] >> 5)
                    {
                        phaseTimer = 0;
                    }
                    break;
                }
                case 7:
                {
                    if (phaseTimer >= effectDurations[activeEffect])
                    {
                        phaseTimer = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Advances the minimap blink every 250 ms and stops it after 16 frames.
        if (flashing)
        {
            flashTimer += dt;
            if (flashTimer > 250)
            {
                flashTimer = 0;
                ++flashFrame;
                if (flashFrame >= 16)
                {
                    flashFrame = 0;
                    flashing = false;
                }
            }
        }
        if (effectTimer > 0)
        {
            effectTimer -= dt;
            if (effectTimer <= 0)
            {
                effectEnded = true;
            }
        }
        // Clearing the effect also clears the slowed mark of every unit, because that mark only
        // lasts while the effect is running.
        if (effectEnded)
        {
            effectEnded = false;
            effectTimer = 0;
            activeEffect = 99;
            for (int i = 0; i < unitCapacity; ++i)
            {
                unitEffect[i] = 99;
            }
        }
        // The fire key either toggles auto aim or fires by hand. It toggles when there is no
        // target, or when a unit is targeted with weapons 0 to 2. It fires when a structure is
        // targeted (the structure is set alight) or when weapon 3 has a unit target (a seeker is
        // launched).
        if (firePressed)
        {
            firePressed = false;
            if (targetStructure == 99 && targetUnit == 99)
            {
                autoAim = !autoAim;
            }
            else if (targetStructure == 99 && (weapon != 3 || targetUnit == 99))
            {
                if (targetUnit != 99)
                {
                    autoAim = !autoAim;
                }
            }
            else
            {
                if (reloadTimer == 0)
                {
                    reloadTimer = reloadTimes[weapon];
                }
                // Weapon 0 costs 0. With any other weapon, running out of energy sets energy to 0
                // and switches back to weapon 0.
                energy -= energyCost[weapon];
                if (weapon != 0 && energy <= 0)
                {
                    energy = 0;
                    weapon = 0;
                }
                if (targetStructure != 99)
                {
                    ignite(structCol[targetStructure], structRow[targetStructure], 0);
                }
                else
                {
                    spawnItem((byte) 15, playerCol, playerRow, facing);
                }
            }
            hudDirty = true;
        }
        else if (nextWeapon)
        {
            // Steps to the next owned weapon, wrapping after 3 and trying at most 4 weapons. It
            // needs energy above 0.
            nextWeapon = false;
            if (energy > 0)
            {
                hudDirty = true;
                ++weapon;
                if (weapon == 4)
                {
                    weapon = 0;
                }
                byte tries = 0;
                do
                {
                    if (weaponOwned[weapon] != 0)
                    {
                        break;
                    }
                    ++weapon;
                    if (weapon == 4)
                    {
                        weapon = 0;
                    }
                }
                while (++tries != 4);
            }
        }
        else if (!frozen)
        {
            if (nextItem)
            {
                // Steps to the next slot that is owned or has a count, wrapping after 7 and trying
                // at most 8 slots. updatePlayer also sets this flag when the last unit of the
                // selected slot is used.
                nextItem = false;
                hudDirty = true;
                ++selectedItem;
                if (selectedItem == 8)
                {
                    selectedItem = 0;
                }
                byte tries = 0;
                do
                {
                    if (itemOwned[selectedItem] != 0 || itemCount[selectedItem] >= 1)
                    {
                        break;
                    }
                    ++selectedItem;
                    if (selectedItem == 8)
                    {
                        selectedItem = 0;
                    }
                }
                while (++tries != 8);
            }
            else if (!useHeld && useItem)
            {
                // The item is used on the update after the key press. Nothing happens when the
                // selected slot has a count of zero.
                useItem = false;
                if (itemCount[selectedItem] > 0)
                {
                    int used = 0;
                    switch (selectedItem)
                    {
                        case 0:
                        {
                            // Heals 30, capped at 100. Because health is a byte, 99 + 30 wraps to
                            // -127, and the test for values below 1 also turns that into 100.
                            // Using it also stops the beam.
                            if (health < 100)
                            {
                                health += 30;
                                if (health < 1 || health > 100)
                                {
                                    health = 100;
                                }
                                hudDirty = true;
                                used = 1;
                            }
                            if (beamActive)
                            {
                                beamActive = false;
                            }
                            break;
                        }
                        case 1:
                        {
                            // Slot 1 places item type 12 and slot 2 throws item type 14, both from
                            // the player's cell in the facing direction.
                            spawnItem((byte) 12, playerCol, playerRow, facing);
                            used = 1;
                            break;
                        }
                        case 2:
                        {
                            spawnItem((byte) 14, playerCol, playerRow, facing);
                            used = 1;
                            break;
                        }
                        // Timed effects: 3, 4 and 5 run for effectDurations[slot] ms. Slot 5 also
                        // turns auto aim off.
                        case 3:
                        case 4:
                        case 5:
                        {
                            activeEffect = selectedItem;
                            effectTimer = effectDurations[selectedItem];
                            if (selectedItem == 5)
                            {
                                autoAim = false;
                            }
                            used = 1;
                            hudDirty = true;
                            break;
                        }
                        case 6:
                        {
                            // Slot 6 places item type 13, which updateDrone then runs.
                            spawnItem((byte) 13, playerCol, playerRow, facing);
                            used = 1;
                            break;
                        }
                        case 7:
                        {
                            // Slot 7 starts only when no other effect is running, and it never
                            // sets used, so it does not lower the count. Starting it stops
                            // movement, and update then runs only messages and the player until it
                            // ends.
                            if (effectTimer <= 0)
                            {
                                if (levelIndex == 0 && !shownHint)
                                {
                                    shownHint = true;
                                    queueMessage(112);
                                }
                                activeEffect = selectedItem;
                                effectTimer = effectDurations[selectedItem];
                                hudDirty = true;
                                moveFlags = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Only a successful use takes one from the count. Using the last one moves the
                    // selection on next frame.
                    if (used == 1)
                    {
                        --itemCount[selectedItem];
                        if (itemCount[selectedItem] < 1)
                        {
                            nextItem = true;
                        }
                    }
                }
                phaseTimer = 0;
                hudDirty = true;
            }
        }
        // The walk cycle runs even while standing; drawPlayer shows frame 3 when not moving.
        animTimer += dt;
        if (animTimer > 130)
        {
            animTimer = 0;
            ++animFrame;
            if (animFrame >= 4)
            {
                animFrame = 0;
            }
        }
        // A standing player still gets hazard and beam checks on the current tile.
        if (moveFlags == 0)
        {
            moving = false;
            checkHazard(playerCol, playerRow, (short) (-1), dt);
            return;
        }
        moving = true;
        final int oldX = playerX;
        final int oldY = playerY;
        int newX = oldX;
        int newY = oldY;
        // Speed in 16.16 pixels per 16 ms of dt: 90 gives 90 * 16 / 65536 = 0.022 pixels per ms,
        // about 22 pixels a second. 63 is about 90 / √2, so a diagonal covers about the same
        // ground.
        int speed = 90;
        int directions = 0;
        if ((moveFlags & 0x4) != 0x0)
        {
            ++directions;
        }
        if ((moveFlags & 0x8) != 0x0)
        {
            ++directions;
        }
        if ((moveFlags & 0x1) != 0x0)
        {
            ++directions;
        }
        if ((moveFlags & 0x2) != 0x0)
        {
            ++directions;
        }
        if (directions > 1)
        {
            speed = 63;
        }
        int step;
        // The step is capped at 10 pixels a frame. With dt 50 and speed 90 it is 72000, about 1.1
        // pixels.
        if ((step = (dt << 4) * speed) >= 10 << 16)
        {
            step = 10 << 16;
        }
        // When opposite bits are both held, left wins over right and up wins over down.
        if ((moveFlags & 0x4) != 0x0)
        {
            newX -= step;
        }
        else if ((moveFlags & 0x8) != 0x0)
        {
            newX += step;
        }
        if ((moveFlags & 0x1) != 0x0)
        {
            newY -= step;
        }
        else if ((moveFlags & 0x2) != 0x0)
        {
            newY += step;
        }
        // Converting 16.16 to a tile: x = 30 pixels is 1966080, divided by 12 gives 163840, and
        // shifting right by 16 gives column 2.
        final byte col = (byte)(newX / 12 >> 16);
        final byte row = (byte)(newY / 12 >> 16);
        // A horizontal move takes priority for facing, so diagonal walking faces left or right.
        if (oldX < newX)
        {
            facing = 2;
        }
        else if (oldX > newX)
        {
            facing = 6;
        }
        else if (oldY < newY)
        {
            facing = 4;
        }
        else if (oldY > newY)
        {
            facing = 0;
        }
        // the player is three pixels wide on each side of the centre
        final byte leftCol = (byte)((newX - (3 << 16)) / 12 >> 16);
        final byte rightCol = (byte)((newX + (3 << 16)) / 12 >> 16);
        // Both side columns at the new row must be passable. If not, the player stays put but
        // pickups on those cells are still checked.
        if (!tileBlocked(leftCol, row, false) && !tileBlocked(rightCol, row, false))
        {
            // Stepping onto a type 7, 8 or 10 item fires it and cancels the move for this frame.
            if (pickupAt(leftCol, rightCol, row))
            {
                return;
            }
            checkHazard(col, row, (short) (-1), dt);
            // pathDirty makes updateSight re-check units only after the player changes tile or
            // facing.
            if (playerCol != col || playerRow != row || oldFacing != facing)
            {
                pathDirty = true;
            }
            playerX = newX;
            playerY = newY;
            playerTileX = playerX >> 16;
            playerTileY = playerY >> 16;
            playerCol = col;
            playerRow = row;
            // Collects unit pickups within 12 pixels of a unit centre on both axes.
            if (unitCapacity > 0)
            {
                for (byte u = 0; u < unitCapacity; ++u)
                {
                    if ((unitState[u] == 4 || unitState[u] == 6) && playerTileX >= unitCenterX[u] - 12 && playerTileX <= unitCenterX[u] + 12 && playerTileY >= unitCenterY[u] - 12 && playerTileY <= unitCenterY[u] + 12)
                    {
                        // The special drop on level 11 fires item 3 of the level, blinks item 2
                        // and opens the full-map view for 10 seconds.
                        if (unitState[u] == 6)
                        {
                            activateItem(3, -1);
                            unitState[u] = 0;
                            flashList[0] = 2;
                            flashing = true;
                            activeEffect = 7;
                            effectTimer = effectDurations[7];
                            hudDirty = true;
                            moveFlags = 0;
                        }
                        else if (energy < 100)
                        {
                            // Energy pickups give 15..25, halved on hard (difficulty 1). The sum is done
                            // in int, so it cannot wrap before the cap at 100.
                            byte gain = (byte)rand(15, 25);
                            if (Launcher.difficulty == 1)
                            {
                                gain >>= 1;
                            }
                            if (energy + gain > 100)
                            {
                                energy = 100;
                            }
                            else
                            {
                                energy += gain;
                            }
                            // A collected energy pickup of type 0 is left in state 3, which
                            // drawPickups still draws; other types go to state 0.
                            if (unitType[u] == 0)
                            {
                                unitState[u] = 3;
                            }
                            else
                            {
                                unitState[u] = 0;
                            }
                            hudDirty = true;
                        }
                    }
                }
            }
            // The view scrolls only when the clamped camera centre actually changed.
            if (updateCamera())
            {
                mapView.scroll(camera[2], camera[3], camera[0], camera[1]);
            }
            return;
        }
        pickupAt(leftCol, rightCol, row);
    }

    /**
     * Checks whether a cell sets the player (unit -1) or a unit on fire. Class 2 cells always do.
     * Class 3 cells do only while a kind 2 or 5 structure on that cell is in state 0. For the
     * player, a running beam overrides both: it drains health on a 400 ms timer instead, on any
     * tile.
     */
    private static void checkHazard(final byte col, final byte row, final short unit, final int dt)
    {
        final byte kind;
        if ((kind = tileKindAt(col, row)) != 2 && kind != 3 && (unit != -1 || !beamActive))
        {
            // Off hazard tiles, the player's tick timer still runs down, so a beam tick can come
            // sooner after the player steps off.
            if (unit == -1 && cooldown > 0)
            {
                cooldown -= dt;
            }
            return;
        }
        boolean hazard = false;
        if (kind == 3)
        {
            for (int i = 0; i < structureCount; ++i)
            {
                if ((structKind[i] == 5 || structKind[i] == 2) && structState[i] == 0 && col == structCol[i] && row == structRow[i])
                {
                    hazard = true;
                    break;
                }
            }
        }
        else
        {
            hazard = true;
        }
        if (unit == -1 && beamActive)
        {
            cooldown -= dt;
            if (cooldown <= 0)
            {
                cooldown = 400;
                // Effect 4 blocks the beam tick but still resets the timer.
                if (activeEffect != 4)
                {
                    --health;
                    // The beam stops on its own once health falls below 90, so it takes at most
                    // about 11 points of health.
                    if (beamActive && health < 90)
                    {
                        beamActive = false;
                    }
                    spawnBurst(playerX, playerY, 1, 3, 1, 1, 200, 1);
                    if (health <= 0)
                    {
                        die();
                    }
                    hudDirty = true;
                }
            }
            // A beam tick replaces setting the player on fire on this call.
            hazard = false;
        }
        if (hazard)
        {
            if (unit == -1)
            {
                burning = true;
            }
            else
            {
                unitBurning[unit] = true;
            }
        }
    }

    /**
     * No bounds check is made here; callers pass cells that are inside the map.
     */
    private static byte tileKindAt(final byte col, final byte row)
    {
        return tileKind[tiles[row * mapCols + col]];
    }

    /**
     * Moves each unit according to its state and mode. In mode 0 it walks random routes inside its
     * box. In mode 1 it re-plans to the player's last seen cell and follows that path, stopping to
     * aim once within its reach. Burning and the state-5 spawn countdown are also handled here.
     */
    private static void updateUnits(final int dt)
    {
        for (int i = 0; i < unitCapacity; ++i)
        {
            if (unitState[i] == 1)
            {
                if (unitMode[i] == 0)
                {
                    if (unitSubState[i] == 0)
                    {
                        unitMoving[i] = true;
                        // A 4-frame walk cycle of 100 ms per frame.
                        unitFrameTimer[i] += dt;
                        if (unitFrameTimer[i] > 100)
                        {
                            unitFrameTimer[i] = 0;
                            ++unitFrame[i];
                            if (unitFrame[i] >= 4)
                            {
                                unitFrame[i] = 0;
                            }
                        }
                        // Behaviours 0, 3 and 4 walk their route; behaviour 1 never moves.
                        switch (unitStats[i][0])
                        {
                            case 0:
                            case 3:
                            case 4:
                            {
                                // The end of the route switches the unit to waiting.
                                if (routeSteps[i] == routeIndex[i])
                                {
                                    unitSubState[i] = 1;
                                    break;
                                }
                                final byte nextCol = routeCols[i][routeIndex[i]];
                                final byte nextRow = routeRows[i][routeIndex[i]];
                                // Reaching a route cell only moves the index on; steering to the
                                // next cell happens on the next update.
                                if (unitCol[i] == nextCol && unitRow[i] == nextRow)
                                {
                                    ++routeIndex[i];
                                    break;
                                }
                                unitFacing[i] = directionTo(unitCol[i], unitRow[i], nextCol, nextRow);
                                stepUnit(i, dt);
                                break;
                            }
                            case 1:
                            {
                                unitMoving[i] = false;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    else if (unitSubState[i] == 1)
                    {
                        unitMoving[i] = false;
                        unitTimer[i] += dt;
                        // After waiting more than 1500 ms, the unit picks a random class-0 cell in
                        // its box other than its own and paths there. The next wait starts 0 to
                        // 1.5 seconds below zero.
                        if (unitTimer[i] > 1500)
                        {
                            unitTimer[i] = -rand(0, 1500);
                            byte destCol = (byte)(unitMinCol[i] + rand(0, unitSpreadX[i]));
                            byte destRow = (byte)(unitMinRow[i] + rand(0, unitSpreadY[i]));
                            boolean found = false;
                            // Draws again until a cell qualifies. The box comes from the level
                            // data or from spawnUnit.
                            while (!found)
                            {
                                if (destCol >= 0 && destRow >= 0 && destCol < mapCols && destRow < mapRows && tileKindAt(destCol, destRow) == 0 && (unitCol[i] != destCol || unitRow[i] != destRow))
                                {
                                    found = true;
                                    continue;
                                }
                                destCol = (byte)(unitMinCol[i] + rand(0, unitSpreadX[i]));
                                destRow = (byte)(unitMinRow[i] + rand(0, unitSpreadY[i]));
                            }
                            findPath(i, destCol, destRow);
                            buildRoute(i, destCol, destRow);
                            unitSubState[i] = 0;
                        }
                    }
                }
                else if (unitMode[i] == 1)
                {
                    if (unitPhase[i] == 1)
                    {
                        // With a known distance, the unit re-plans to the player's last seen cell
                        // and then follows it in phase 0.
                        if (unitTargetDist[i] != -1)
                        {
                            if (unitCol[i] == lastTargetCol && unitRow[i] == lastTargetRow)
                            {
                                return;
                            }
                            findPath(i, lastTargetCol, lastTargetRow);
                            buildRoute(i, lastTargetCol, lastTargetRow);
                            unitPhase[i] = 0;
                            return;
                        }
                        // With the player out of sight, the unit waits 1.5 seconds and then goes
                        // back to wandering with a wait of up to 3 seconds.
                        unitMoving[i] = false;
                        unitTimer[i] += dt;
                        if (unitTimer[i] > 1500)
                        {
                            unitTimer[i] = -rand(0, 3000);
                            unitSubState[i] = 1;
                            unitMode[i] = 0;
                            return;
                        }
                        return;
                    }
                    if (unitPhase[i] == 0)
                    {
                        // A hit unit stands still until its backoff time runs out.
                        if (unitBackoff[i])
                        {
                            unitTimer[i] -= dt;
                            if (unitTimer[i] <= 0)
                            {
                                unitBackoff[i] = false;
                                return;
                            }
                            return;
                        }
                        unitMoving[i] = true;
                        unitFrameTimer[i] += dt;
                        if (unitFrameTimer[i] > 100)
                        {
                            unitFrameTimer[i] = 0;
                            ++unitFrame[i];
                            if (unitFrame[i] >= 4)
                            {
                                unitFrame[i] = 0;
                            }
                        }
                        switch (unitStats[i][0])
                        {
                            case 0:
                            case 3:
                            case 4:
                            {
                                // How close, in tiles, the unit gets before it stops to aim: 2 by
                                // default, 4 for behaviour 4 and 1 for behaviour 3.
                                int reach = 2;
                                if (unitStats[i][0] == 4)
                                {
                                    reach = 4;
                                }
                                else if (unitStats[i][0] == 3)
                                {
                                    reach = 1;
                                }
                                if (unitTargetDist[i] != -1)
                                {
                                    if (unitTargetDist[i] <= reach)
                                    {
                                        unitMoving[i] = false;
                                        unitAiming[i] = true;
                                        break;
                                    }
                                    unitAiming[i] = false;
                                }
                                // Behaviour 4 aims from where it stands and never walks the route.
                                if (unitStats[i][0] != 4)
                                {
                                    final byte nextCol = routeCols[i][routeIndex[i]];
                                    final byte nextRow = routeRows[i][routeIndex[i]];
                                    if (unitCol[i] == nextCol && unitRow[i] == nextRow)
                                    {
                                        ++routeIndex[i];
                                        // Passing the last route cell sends the unit back to phase
                                        // 1 to plan again from its new cell.
                                        if (routeIndex[i] >= routeSteps[i])
                                        {
                                            unitPhase[i] = 1;
                                            break;
                                        }
                                        stepUnit(i, dt);
                                        break;
                                    }
                                    unitFacing[i] = directionTo(unitCol[i], unitRow[i], nextCol, nextRow);
                                    stepUnit(i, dt);
                                }
                                break;
                            }
                            case 1:
                            {
                                // A stationary unit turns to the player and aims while the player
                                // is within maxReach; otherwise it drops back to mode 0.
                                unitMoving[i] = false;
                                unitFacing[i] = directionTo(unitCol[i], unitRow[i], playerCol, playerRow);
                                if (unitTargetDist[i] > -1 && unitTargetDist[i] <= maxReach)
                                {
                                    unitAiming[i] = true;
                                    break;
                                }
                                unitMode[i] = 0;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // Unit burning works like the player's: every 100 ms one frame, every third frame
                // costs 1 health, and it stops after 54 frames.
                if (unitBurning[i])
                {
                    unitBurnTimer[i] += dt;
                    if (unitBurnTimer[i] > 100)
                    {
                        unitBurnTimer[i] = 0;
                        ++unitBurnFrame[i];
                        if (unitBurnFrame[i] % 3 == 0)
                        {
                            --unitStats[i][2];
                        }
                        if (unitStats[i][2] <= 0)
                        {
                            destroyUnit(i);
                        }
                        if (unitBurnFrame[i] >= 54)
                        {
                            unitBurning[i] = false;
                            unitBurnFrame[i] = 0;
                        }
                    }
                }
            }
            else if (unitState[i] == 5)
            {
                // Spawn-in: counts down from 600 ms, giving off dust, and then the unit becomes
                // state 1 with a random negative wait.
                unitFrameTimer[i] += dt;
                unitTimer[i] -= dt;
                if (unitTimer[i] <= 0)
                {
                    unitState[i] = 1;
                    unitTimer[i] = -rand(0, 1500);
                    return;
                }
                sparkTimer += dt;
                if (sparkTimer > 100)
                {
                    sparkTimer = 0;
                    dustEmitter.emitTowards(10, unitCenterX[i], unitCenterY[i], 6, 3, unitCenterX[i], unitCenterY[i], 10, 15, 500, 100);
                }
            }
        }
    }

    /**
     * Eight-way direction from one cell to another, clockwise from 0 (up). For example, from (5,5)
     * to (6,4) gives 1 (up-right). The same cell gives 4.
     */
    private static byte directionTo(final byte fromCol, final byte fromRow, final byte toCol, final byte toRow)
    {
        if (toCol > fromCol)
        {
            if (toRow > fromRow)
            {
                return 3;
            }
            if (toRow < fromRow)
            {
                return 1;
            }
            return 2;
        }
        else if (toCol < fromCol)
        {
            if (toRow > fromRow)
            {
                return 5;
            }
            if (toRow < fromRow)
            {
                return 7;
            }
            return 6;
        }
        else
        {
            if (toRow < fromRow)
            {
                return 0;
            }
            return 4;
        }
    }

    private static void stepUnit(final int unit, final int dt)
    {
        // Speed is column 1 doubled, in the same 16.16-per-16-ms units as the player. Type 0's 20
        // becomes 40, about 9.8 pixels a second.
        int speed = unitStats[unit][1] << 1;
        // Effect 3 marks a stunned unit, which moves at half speed. For type 2 the mark is simply
        // cleared.
        if (unitEffect[unit] == 3)
        {
            switch (unitType[unit])
            {
                case 2:
                {
                    unitEffect[unit] = 99;
                    break;
                }
                default:
                {
                    if (unitEffect[unit] == 3)
                    {
                        speed >>= 1;
                        break;
                    }
                    unitEffect[unit] = 99;
                    break;
                }
            }
        }
        // Type 1 only moves on the last two frames of its 4-frame cycle, so it moves half the
        // time.
        if (unitType[unit] == 1 && unitFrame[unit] < 2)
        {
            return;
        }
        final int oldX = unitPosX[unit];
        final int oldY = unitPosY[unit];
        int newX = oldX;
        int newY = oldY;
        if (speed > 0)
        {
            int step;
            // The step is capped at 11 pixels.
            if ((step = (dt << 4) * speed) >= 11 << 16)
            {
                step = 11 << 16;
            }
            switch (unitFacing[unit])
            {
                case 0:
                {
                    newY -= step;
                    break;
                }
                case 1:
                {
                    // Diagonal steps are scaled by 1000 / 1414, about 1 / √2, so diagonal speed
                    // matches straight speed.
                    newX += step * 1000 / 1414;
                    newY -= step * 1000 / 1414;
                    break;
                }
                case 2:
                {
                    newX += step;
                    break;
                }
                case 3:
                {
                    newX += step * 1000 / 1414;
                    newY += step * 1000 / 1414;
                    break;
                }
                case 4:
                {
                    newY += step;
                    break;
                }
                case 5:
                {
                    newX -= step * 1000 / 1414;
                    newY += step * 1000 / 1414;
                    break;
                }
                case 6:
                {
                    newX -= step;
                    break;
                }
                case 7:
                {
                    newX -= step * 1000 / 1414;
                    newY -= step * 1000 / 1414;
                    break;
                }
                default:
                    break;
            }
        }
        final byte col = (byte)(newX / 12 >> 16);
        final byte row = (byte)(newY / 12 >> 16);
        // A tile change makes updateSight re-check every unit.
        if (unitCol[unit] != col || unitRow[unit] != row)
        {
            pathDirty = true;
        }
        checkHazard(col, row, (short)unit, dt);
        // The raw step is checked against the walls around the cell it lands in, and the result
        // comes back through resultX and resultY.
        findFreePosition(col, row, newX, newY);
        unitPosX[unit] = resultX;
        unitPosY[unit] = resultY;
        unitCenterX[unit] = unitPosX[unit] >> 16;
        unitCenterY[unit] = unitPosY[unit] >> 16;
        unitCol[unit] = (byte)(unitCenterX[unit] / 12);
        unitRow[unit] = (byte)(unitCenterY[unit] / 12);
    }

    /**
     * Pushes a 16.16 position so that it stays 6 pixels from every blocked neighbour of the given
     * cell: the four sides first, then the corners. For example, with the tile above row 3 (row 2)
     * blocked, its bottom edge is at 36 pixels, so y is raised to at least 42 pixels. An unchanged
     * position is returned as given.
     */
    private static void findFreePosition(final byte col, final byte row, int x, int y)
    {
        boolean moved = false;
        final int margin = 6 << 16;
        resultX = x;
        resultY = y;
        for (int i = 0; i < 8; ++i)
        {
            int dx;
            int dy;
            if (i == 0)
            {
                dx = 0;
                dy = -1;
            }
            else if (i == 1)
            {
                dx = 1;
                dy = 0;
            }
            else if (i == 2)
            {
                dx = 0;
                dy = 1;
            }
            else if (i == 3)
            {
                dx = -1;
                dy = 0;
            }
            else if (i == 4)
            {
                dx = 1;
                dy = 1;
            }
            else if (i == 5)
            {
                dx = -1;
                dy = 1;
            }
            else if (i == 6)
            {
                dx = -1;
                dy = -1;
            }
            else
            {
                dx = 1;
                dy = -1;
            }
            final byte nCol = (byte)(col + dx);
            final byte nRow = (byte)(row + dy);
            // Out-of-map neighbours count as blocked, so units are held inside the map too.
            if (tileBlocked(nCol, nRow, false))
            {
                if (dx == 0 && dy == -1)
                {
                    if (y < (nRow * 12 + 12 << 16) + margin)
                    {
                        y = (nRow * 12 + 12 << 16) + margin;
                        moved = true;
                    }
                }
                else if (dx == 1 && dy == 0)
                {
                    if (x > (nCol * 12 << 16) - margin)
                    {
                        x = (nCol * 12 << 16) - margin;
                        moved = true;
                    }
                }
                else if (dx == 0 && dy == 1)
                {
                    if (y > (nRow * 12 << 16) - margin)
                    {
                        y = (nRow * 12 << 16) - margin;
                        moved = true;
                    }
                }
                else if (dx == -1 && dy == 0)
                {
                    if (x < (nCol * 12 + 12 << 16) + margin)
                    {
                        x = (nCol * 12 + 12 << 16) + margin;
                        moved = true;
                    }
                }
                else if (dx == 1 && dy == 1)
                {
                    if (x > (nCol * 12 << 16) - margin && y > (nRow * 12 << 16) - margin)
                    {
                        x = (nCol * 12 << 16) - margin;
                        y = (nRow * 12 << 16) - margin;
                        moved = true;
                    }
                }
                else if (dx == -1 && dy == 1)
                {
                    if (x < (nCol * 12 + 12 << 16) + margin && y > (nRow * 12 << 16) - margin)
                    {
                        x = (nCol * 12 + 12 << 16) + margin;
                        y = (nRow * 12 << 16) - margin;
                        moved = true;
                    }
                }
                else if (dx == -1 && dy == -1)
                {
                    if (x < (nCol * 12 + 12 << 16) + margin && y < (nRow * 12 + 12 << 16) + margin)
                    {
                        x = (nCol * 12 + 12 << 16) + margin;
                        y = (nRow * 12 + 12 << 16) + margin;
                        moved = true;
                    }
                }
                else if (dx == 1 && dy == -1 && x > (nCol * 12 << 16) - margin && y < (nRow * 12 + 12 << 16) + margin)
                {
                    x = (nCol * 12 << 16) - margin;
                    y = (nRow * 12 + 12 << 16) + margin;
                    moved = true;
                }
            }
        }
        if (moved)
        {
            resultX = x;
            resultY = y;
        }
    }

    /**
     * When pathDirty is set, re-measures each active unit's distance and line of sight to the
     * player and switches units that can see the player into chase. Effect 5 instead stops every
     * chasing unit. On other frames, units that last saw the player only refresh its last seen
     * cell.
     */
    private static void updateSight(final int dt)
    {
        if (pathDirty)
        {
            pathDirty = false;
            for (int i = 0; i < unitCapacity; ++i)
            {
                if (unitState[i] == 1)
                {
                    if (activeEffect != 5)
                    {
                        byte distance;
                        if (unitCol[i] == playerCol && unitRow[i] == playerRow)
                        {
                            distance = 0;
                        }
                        else
                        {
                            unitSighted[i] = 0;
                            // The line of sight is reset before measuring, so a blocked or distant
                            // player clears the sighting.
                            distance = sightDistance(unitCol[i], unitRow[i], playerCol, playerRow);
                        }
                        if (distance <= maxReach && distance != -1)
                        {
                            unitTargetDist[i] = distance;
                            final byte sight;
                            // The lookup uses the unit's own facing; the ignoreFacing flag skips
                            // the rear-half test first.
                            if ((sight = viewEntry(unitCol[i], unitRow[i], playerCol, playerRow, unitFacing[i], true)) < 1)
                            {
                                return;
                            }
                            unitSighted[i] = sight;
                            if (unitSighted[i] == 1)
                            {
                                // The alert sprite shows for a second only when a wandering unit
                                // starts chasing.
                                if (unitAlertTimer[i] < 0 && unitMode[i] == 0)
                                {
                                    unitAlertTimer[i] = 1000;
                                }
                                unitMode[i] = 1;
                                unitPhase[i] = 1;
                                lastTargetCol = playerCol;
                                lastTargetRow = playerRow;
                            }
                        }
                        else
                        {
                            unitTargetDist[i] = -1;
                        }
                    }
                    else if (unitMode[i] == 1)
                    {
                        unitAiming[i] = false;
                        unitMode[i] = 0;
                        return;
                    }
                }
            }
            return;
        }
        for (int j = 0; j < unitCapacity; ++j)
        {
            if (unitSighted[j] == 1)
            {
                lastTargetCol = playerCol;
                lastTargetRow = playerRow;
            }
        }
    }

    /**
     * Looks up whether a target cell falls inside a facing-relative 9 by 9 table. Unless
     * ignoreFacing is set, targets behind the facing are rejected first. The offset to the target
     * is turned into across and ahead counts for the facing. For example, facing 4 from (5,5) to
     * (6,8) gives across 1 and ahead 3, so table A is read at column 5, row 6, which is entry 59.
     */
    private static byte viewEntry(final byte fromCol, final byte fromRow, final byte toCol, final byte toRow, final byte direction, final boolean ignoreFacing)
    {
        if (!ignoreFacing && (direction == 4 && toRow <= fromRow || facing == 0 && toRow >= fromRow || facing == 6 && toCol >= fromCol || facing == 2 && toCol <= fromCol
                || facing == 1 && (toCol < fromCol || toRow > fromRow) || facing == 7 && (toCol > fromCol || toRow > fromRow)
                || facing == 3 && (toCol < fromCol || toRow < fromRow) || facing == 5 && (toCol > fromCol || toRow < fromRow)))
        {
            return -1;
        }
        byte[] table;
        int originX;
        int originY;
        // Straight facings (even) use viewTableA with origin (4, 3). Diagonal facings use
        // viewTableB with origin (6, 2). With table A the target may be 4 cells to either side and
        // from 3 behind to 5 ahead. With table B it may be from 6 to one side to 2 to the other,
        // and from 2 behind to 6 ahead.
        if (direction % 2 == 0)
        {
            table = viewTableA;
            originX = 4;
            originY = 3;
        }
        else
        {
            table = viewTableB;
            originX = 6;
            originY = 2;
        }
        int across;
        int ahead;
        switch (direction)
        {
            case 0:
            {
                across = fromCol - toCol;
                ahead = fromRow - toRow;
                break;
            }
            case 1:
            {
                across = toCol - fromCol;
                ahead = fromRow - toRow;
                break;
            }
            case 2:
            {
                across = toRow - fromRow;
                ahead = toCol - fromCol;
                break;
            }
            case 3:
            {
                across = fromCol - toCol;
                ahead = toRow - fromRow;
                break;
            }
            case 4:
            {
                across = toCol - fromCol;
                ahead = toRow - fromRow;
                break;
            }
            case 5:
            {
                across = fromCol - toCol;
                ahead = toRow - fromRow;
                break;
            }
            case 6:
            {
                across = fromRow - toRow;
                ahead = fromCol - toCol;
                break;
            }
            default:
            {
                across = toCol - fromCol;
                ahead = fromRow - toRow;
                break;
            }
        }
        final int tableX = across + originX;
        final int tableY = ahead + originY;
        // Targets outside the table count as not seen.
        if (tableX >= 0 && tableX < 9 && tableY >= 0 && tableY < 9)
        {
            return table[tableY * 9 + tableX];
        }
        return -1;
    }

    /**
     * Walks a Bresenham line from the first cell to the second and returns -1 if any cell after
     * the start, the end included, is class 1. Otherwise it returns the longer span plus 40 % of
     * the shorter span. For example, a span of 4 by 2 gives 4 + 0 = 4, and 3 by 3 gives 3 + 1 = 4.
     * Cells outside the maxReach square return -1 without walking.
     */
    private static byte sightDistance(byte fromCol, byte fromRow, final byte toCol, final byte toRow)
    {
        final byte spanX = (byte)Math.abs(fromCol - toCol);
        final byte spanY = (byte)Math.abs(fromRow - toRow);
        if (spanX <= maxReach && spanY <= maxReach)
        {
            int dy = toRow - fromRow;
            int dx = toCol - fromCol;
            int stepY;
            if (dy < 0)
            {
                dy = -dy;
                stepY = -1;
            }
            else
            {
                stepY = 1;
            }
            int stepX;
            if (dx < 0)
            {
                dx = -dx;
                stepX = -1;
            }
            else
            {
                stepX = 1;
            }
            final int twoDy = dy << 1;
            final int twoDx;
            // The x-major branch handles shallow lines, and the y-major branch handles steep and
            // exact diagonal ones.
            if ((twoDx = dx << 1) > twoDy)
            {
                int error = twoDy - (twoDx >> 1);
                while (fromCol != toCol)
                {
                    if (error >= 0)
                    {
                        fromRow += stepY;
                        error -= twoDx;
                    }
                    fromCol += stepX;
                    error += twoDy;
                    if (tileKindAt(fromCol, fromRow) == 1)
                    {
                        return -1;
                    }
                }
                return (byte)(spanX + spanY * 40 / 100);
            }
            int error = twoDx - (twoDy >> 1);
            while (fromRow != toRow)
            {
                if (error >= 0)
                {
                    fromCol += stepX;
                    error -= twoDy;
                }
                fromRow += stepY;
                error += twoDx;
                if (tileKindAt(fromCol, fromRow) == 1)
                {
                    return -1;
                }
            }
            return (byte)(spanY + spanX * 40 / 100);
        }
        return -1;
    }

    /**
     * Centres the camera on the player, clamped so the view stays inside the map. For example,
     * with halfWidth 88 on a 30-column (360-pixel) map, player x 20 gives 88 and x 300 gives 272.
     * It saves the old centre first and returns whether anything changed.
     */
    public final static boolean updateCamera()
    {
        camera[2] = camera[0];
        camera[3] = camera[1];
        if (playerTileX <= halfWidth)
        {
            camera[0] = halfWidth;
        }
        else if (playerTileX >= mapCols * 12 - halfWidth)
        {
            camera[0] = mapCols * 12 - halfWidth;
        }
        else
        {
            camera[0] = playerTileX;
        }
        if (playerTileY <= halfHeight)
        {
            camera[1] = halfHeight;
        }
        else if (playerTileY >= mapRows * 12 - halfHeight)
        {
            camera[1] = mapRows * 12 - halfHeight;
        }
        else
        {
            camera[1] = playerTileY;
        }
        if (camera[0] == camera[2] && camera[1] == camera[3])
        {
            return false;
        }
        return true;
    }

    /**
     * Handles a key press. The three key sequences are checked first. While the full-map view is
     * open, only pause and the keys that close the view do anything. Otherwise the key sets
     * direction bits or input latches, which updatePlayer then acts on.
     */
    public final void keyPressed(final int key)
    {
        if (key == cheatNextLevel[cheatNextLevelIndex])
        {
            // A completed level-skip sequence jumps to the next level through the normal fade and
            // save path.
            if (++cheatNextLevelIndex == cheatNextLevel.length)
            {
                cheatNextLevelIndex = 0;
                prevLevel = levelIndex;
                ++levelIndex;
                screenState = 5;
                pendingState = 99;
                return;
            }
        }
        else
        {
            cheatNextLevelIndex = 0;
        }
        if (key == cheatHeal[cheatHealIndex])
        {
            if (++cheatHealIndex == cheatHeal.length)
            {
                cheatHealIndex = 0;
                health = 100;
                energy = 100;
                hudDirty = true;
            }
        }
        else
        {
            cheatHealIndex = 0;
        }
        if (key == cheatItems[cheatItemsIndex])
        {
            if (++cheatItemsIndex == cheatItems.length)
            {
                cheatItemsIndex = 0;
                for (byte b = 0; b < 8; ++b)
                {
                    itemOwned[b] = 1;
                    itemCount[b] = 50;
                }
                // A completed item sequence fills every slot with 50 and gives all four weapons.
                weaponOwned = new byte[4];
                for (byte b = 0; b < 4; ++b)
                {
                    weaponOwned[b] = 1;
                }
                hudDirty = true;
            }
        }
        else
        {
            cheatItemsIndex = 0;
        }
        if (activeEffect == 7)
        {
            // Pausing from the map posts screen 11 at once rather than through returnRequested.
            if (key == 5)
            {
                moveFlags = 0;
                pause();
                Navigator.post(11, this);
                return;
            }
            if (key == 10 || key == 15 || key == 7)
            {
                effectTimer = 0;
                effectEnded = true;
            }
            return;
        }
        switch (key)
        {
            case 1:
            case 12:
            {
                // While burning, each movement press shortens the burning by 4 frames. The direction
                // bit is still set.
                moveFlags |= 1;
                if (burning)
                {
                    burnFrame += 4;
                    return;
                }
                break;
            }
            case 2:
            case 18:
            {
                moveFlags |= 2;
                if (burning)
                {
                    burnFrame += 4;
                    return;
                }
                break;
            }
            case 3:
            case 14:
            {
                moveFlags |= 4;
                if (burning)
                {
                    burnFrame += 4;
                    return;
                }
                break;
            }
            case 4:
            case 16:
            {
                moveFlags |= 8;
                if (burning)
                {
                    burnFrame += 4;
                    return;
                }
                break;
            }
            // Pausing sets returnRequested so that update posts screen 11 on its next call.
            case 5:
            {
                moveFlags = 0;
                pause();
                returnRequested = true;
                return;
            }
            case 6:
            {
                return;
            }
            case 7:
            case 15:
            {
                firePressed = true;
                return;
            }
            case 10:
            {
                useItem = true;
                break;
            }
            case 11:
            {
                // Diagonal keys set both direction bits; here 5 is up plus left.
                moveFlags |= 5;
                if (burning)
                {
                    burnFrame += 4;
                    return;
                }
                break;
            }
            case 13:
            {
                moveFlags |= 9;
                if (burning)
                {
                    burnFrame += 4;
                    return;
                }
                break;
            }
            case 17:
            {
                moveFlags |= 6;
                if (burning)
                {
                    burnFrame += 4;
                    return;
                }
                break;
            }
            case 19:
            {
                moveFlags |= 10;
                if (burning)
                {
                    burnFrame += 4;
                    return;
                }
                break;
            }
            case 20:
            {
                nextWeapon = true;
                return;
            }
            case 21:
            {
                nextItem = true;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Clears the bits that the matching press set. The next-weapon and next-item latches are
     * cleared too, so a press and release before the next update cancel each other.
     */
    public final void keyReleased(final int key)
    {
        switch (key)
        {
            case 1:
            case 12:
            {
                moveFlags &= ~1;
                return;
            }
            case 2:
            case 18:
            {
                moveFlags &= ~2;
                return;
            }
            case 3:
            case 14:
            {
                moveFlags &= ~4;
                return;
            }
            case 4:
            case 16:
            {
                moveFlags &= ~8;
                return;
            }
            case 6:
            {
                return;
            }
            case 7:
            {
                return;
            }
            case 10:
            {
                useItem = false;
                return;
            }
            case 11:
            {
                moveFlags &= ~5;
                return;
            }
            case 13:
            {
                moveFlags &= ~9;
                return;
            }
            case 17:
            {
                moveFlags &= ~6;
                return;
            }
            case 19:
            {
                moveFlags &= ~10;
                return;
            }
            case 20:
            {
                nextWeapon = false;
                return;
            }
            case 21:
            {
                nextItem = false;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs the reload countdown, then chooses targets and fires while auto aim is on. The target
     * is a unit in view, either on the player's cell or the nearest by unitTargetDist. A structure
     * in view within maxReach is chosen independently. Auto fire shoots only at units, never with
     * weapon 3, and only when reloaded.
     */
    private void updateTargetingAuto(final int dt)
    {
        reloadTimer -= dt;
        if (reloadTimer <= 0)
        {
            reloadTimer = 0;
        }
        targetStructure = 99;
        targetUnit = 99;
        if (autoAim)
        {
            // Only candidates closer than 10 tiles can win; each closer one replaces the last.
            byte bestDist = 10;
            for (byte u = 0; u < unitCapacity; ++u)
            {
                // During effect 5, units without a known distance are also considered, because
                // updateSight does not measure distances then.
                if ((unitTargetDist[u] != -1 || activeEffect == 5) && unitState[u] == 1)
                {
                    if (playerCol == unitCol[u] && playerRow == unitRow[u])
                    {
                        targetUnit = u;
                        break;
                    }
                    // A unit counts only if it is not hidden under a cover and lies inside the
                    // player's view table for the current facing.
                    if (uncovered(unitCol[u], unitRow[u]) && viewEntry(playerCol, playerRow, unitCol[u], unitRow[u], facing, false) == 1 && unitTargetDist[u] < bestDist)
                    {
                        bestDist = unitTargetDist[u];
                        targetUnit = u;
                    }
                }
            }
            if (activeEffect != 5 && autoAim)
            {
                byte bestStruct = 10;
                // Structures of kinds 2 and 5 can never be targeted, and neither can structures
                // that are already burning or covered.
                for (byte s = 0; s < structureCount; ++s)
                {
                    if (structKind[s] != 5 && structKind[s] != 2 && uncovered(structCol[s], structRow[s]) && structState[s] == 0)
                    {
                        final byte sight = viewEntry(playerCol, playerRow, structCol[s], structRow[s], facing, false);
                        final byte distance;
                        if ((distance = sightDistance(playerCol, playerRow, structCol[s], structRow[s])) <= maxReach && distance != -1 && sight == 1 && distance < bestStruct)
                        {
                            bestStruct = distance;
                            targetStructure = s;
                        }
                    }
                }
            }
            if (targetUnit != 99 && weapon != 3 && reloadTimer == 0 && autoAim)
            {
                // A shot that empties the energy is cancelled, and the weapon drops back to 0.
                energy -= energyCost[weapon];
                if (weapon != 0)
                {
                    hudDirty = true;
                    if (energy <= 0)
                    {
                        energy = 0;
                        weapon = 0;
                        return;
                    }
                }
                // Firing ends effect 5 at once.
                if (activeEffect == 5)
                {
                    activeEffect = 99;
                    effectTimer = 0;
                    phaseTimer = 0;
                }
                reloadTimer = reloadTimes[weapon];
                // Hit when rand(0, 100) is at most the weapon's chance minus 18 per tile. For
                // example, weapon 0 at distance 3 gives 100 - 54 = 46, so the chance is 47 in 101.
                // On the same cell the shot always hits.
                boolean hit = rand(0, 100) <= hitChance[weapon] - unitTargetDist[targetUnit] * 18;
                if (playerCol == unitCol[targetUnit] && playerRow == unitRow[targetUnit])
                {
                    hit = true;
                }
                if (hit)
                {
                    // Damage is rand(max / 2, max); for weapon 1 that is 6 to 12.
                    final byte damage = (byte)rand(ammoDamage[weapon] >> 1, ammoDamage[weapon]);
                    unitStats[targetUnit][2] -= damage;
                    switch (unitType[targetUnit])
                    {
                        case 0:
                        case 1:
                        case 3:
                        {
                            unitBackoff[targetUnit] = true;
                            unitTimer[targetUnit] = unitDelays[unitType[targetUnit]];
                            unitMoving[targetUnit] = false;
                            unitAiming[targetUnit] = false;
                            break;
                        }
                        default:
                            break;
                    }
                    // Type 0 targets throw fire particles and others throw smoke, both aimed from
                    // the player's facing.
                    if (unitType[targetUnit] == 0)
                    {
                        spawnBurst(unitPosX[targetUnit], unitPosY[targetUnit], 1, 3, 5, 5, 200, 3);
                        emitFire(unitCenterX[targetUnit], unitCenterY[targetUnit], facing, damage);
                    }
                    else
                    {
                        spawnBurst(unitPosX[targetUnit], unitPosY[targetUnit], 1, 3, 5, 5, 200, 2);
                        emitSmoke(unitCenterX[targetUnit], unitCenterY[targetUnit], facing, damage, false);
                    }
                    shotCol = unitCol[targetUnit];
                    shotRow = unitRow[targetUnit];
                    if (unitStats[targetUnit][2] <= 0)
                    {
                        destroyUnit(targetUnit);
                        return;
                    }
                }
                else
                {
                    // A miss picks a nearby cell that is not the player's, not class 1, not out of
                    // the map and not another active unit's cell, and sets it alight. Both offsets
                    // are random: one axis gets -2 to 2 and the other 0 to 2. When the two add up
                    // to 0 the first becomes 1, so the miss never lands on the target's own cell.
                    boolean found = false;
                    while (!found)
                    {
                        shotCol = unitCol[targetUnit];
                        shotRow = unitRow[targetUnit];
                        byte spread = (byte)rand(-2, 2);
                        final byte offset = (byte)rand(0, 2);
                        if (spread + offset == 0)
                        {
                            spread = 1;
                        }
                        if (rand(0, 2) == 1)
                        {
                            shotCol += spread;
                            shotRow += offset;
                        }
                        else
                        {
                            shotCol += offset;
                            shotRow += spread;
                        }
                        found = true;
                        if (playerCol == shotCol && playerRow == shotRow || tileBlocked(shotCol, shotRow, true))
                        {
                            found = false;
                            continue;
                        }
                        for (int i = 0; i < unitCapacity; ++i)
                        {
                            if (unitState[i] == 1 && i != targetUnit && unitCol[i] == shotCol && unitRow[i] == shotRow)
                            {
                                found = false;
                            }
                        }
                    }
                    // The burst at a missed cell is shown only when the player has line of sight
                    // to it.
                    if (sightDistance(playerCol, playerRow, shotCol, shotRow) != -1)
                    {
                        spawnBurst(shotCol * 12 << 16, shotRow * 12 << 16, 1, 3, 5, 8, 200, 3);
                    }
                    ignite(shotCol, shotRow, 0);
                }
                // Any shot makes the target face the player and start chasing with a one-second
                // alert.
                lastTargetCol = playerCol;
                lastTargetRow = playerRow;
                unitFacing[targetUnit] = directionTo(unitCol[targetUnit], unitRow[targetUnit], lastTargetCol, lastTargetRow);
                if (unitMode[targetUnit] != 1)
                {
                    unitAlertTimer[targetUnit] = 1000;
                    unitMode[targetUnit] = 1;
                    unitPhase[targetUnit] = 1;
                }
                pathDirty = true;
            }
        }
    }

    /**
     * Sets the intact structure on a cell alight and spreads to its neighbours. Called directly
     * (depth 0), it starts igniting at once. At depth d it waits d * 400 ms in state 4, so a chain
     * lights up outward: neighbours after 400 ms, their neighbours after 800 ms. Units standing on
     * reached cells start burning. The recursion ends because each structure leaves state 0 before
     * its neighbours are visited, so it is never lit twice.
     */
    private static void ignite(final byte col, final byte row, final int depth)
    {
        for (int i = 0; i < structureCount; ++i)
        {
            if (structState[i] == 0 && structKind[i] != 5 && structKind[i] != 2 && structCol[i] == col && structRow[i] == row)
            {
                emitSparks(structCol[i] * 12 + 6, structRow[i] * 12 + 6);
                if (depth > 0)
                {
                    structState[i] = 4;
                    structTimer[i] = depth * 100 * 4;
                }
                else
                {
                    structState[i] = 2;
                }
                int slot = 0;
                final byte[] area = structArea[i];
                for (int dy = -1; dy < 2; ++dy)
                {
                    for (int dx = -1; dx < 2; ++dx)
                    {
                        if (dx != 0 || dy != 0)
                        {
                            final byte nCol = (byte)(structCol[i] + dx);
                            final byte nRow = (byte)(structRow[i] + dy);
                            if (nCol < 0 || nRow < 0 || nCol >= mapCols || nRow >= mapRows)
                            {
                                // Out-of-map neighbours still use up their slot, so slot numbers
                                // keep matching structArea's fixed neighbour order.
                                ++slot;
                                continue;
                            }
                            final byte kind;
                            // Fire does not spread into class 1 or class 5 cells.
                            if ((kind = tileKindAt(nCol, nRow)) != 1 && kind != 5)
                            {
                                area[slot] = 1;
                                ignite(nCol, nRow, depth + 1);
                                for (int u = 0; u < unitCapacity; ++u)
                                {
                                    if (unitState[u] == 1 && unitCol[u] == nCol && unitRow[u] == nRow)
                                    {
                                        unitBurning[u] = true;
                                    }
                                }
                            }
                            ++slot;
                        }
                    }
                }
                structArea[i] = area;
            }
        }
    }

    /**
     * For each engaged unit that knows the player's distance, counts down its alert and attack
     * timers. While it sees the player it turns to face them, and on each attack period it rolls
     * to hit or spawns helpers. Units that are not engaged lose their aim and alert. While effect
     * 3 runs, units of types 1, 3 and 4 within 3 tiles are marked slowed.
     */
    private void updateAttacks(final int dt)
    {
        for (int i = 0; i < unitCapacity; ++i)
        {
            if (activeEffect == 3 && unitTargetDist[i] != -1 && unitTargetDist[i] <= 3)
            {
                switch (unitType[i])
                {
                    case 1:
                    case 3:
                    case 4:
                    {
                        unitEffect[i] = activeEffect;
                        break;
                    }
                    default:
                        break;
                }
            }
            if (unitMode[i] != 0 && unitTargetDist[i] != -1 && unitState[i] == 1)
            {
                if (unitAlertTimer[i] > 0)
                {
                    unitAlertTimer[i] -= dt;
                }
                unitAttackTimer[i] -= dt;
                if (unitAttackTimer[i] <= 0)
                {
                    unitAttackTimer[i] = 0;
                }
                if (unitSighted[i] == 1)
                {
                    // Facing is picked from the larger axis difference; equal differences give a
                    // diagonal.
                    if (Math.abs(playerRow - unitRow[i]) > Math.abs(playerCol - unitCol[i]))
                    {
                        if (playerRow - unitRow[i] > 0)
                        {
                            unitFacing[i] = 4;
                        }
                        else
                        {
                            unitFacing[i] = 0;
                        }
                    }
                    else if (Math.abs(playerCol - unitCol[i]) > Math.abs(playerRow - unitRow[i]))
                    {
                        if (playerCol - unitCol[i] > 0)
                        {
                            unitFacing[i] = 2;
                        }
                        else
                        {
                            unitFacing[i] = 6;
                        }
                    }
                    else if (playerCol - unitCol[i] > 0 && playerRow - unitRow[i] > 0)
                    {
                        unitFacing[i] = 3;
                    }
                    else if (playerCol - unitCol[i] > 0 && playerRow - unitRow[i] < 0)
                    {
                        unitFacing[i] = 1;
                    }
                    else if (playerCol - unitCol[i] < 0 && playerRow - unitRow[i] < 0)
                    {
                        unitFacing[i] = 7;
                    }
                    else
                    {
                        unitFacing[i] = 5;
                    }
                }
                lastTargetCol = playerCol;
                lastTargetRow = playerRow;
                if (unitAttackTimer[i] == 0)
                {
                    // The next attack comes after column 5 tenths of a second; for example, 5
                    // gives 500 ms.
                    unitAttackTimer[i] = unitStats[i][5] * 100;
                    int chance = 0;
                    switch (unitStats[i][0])
                    {
                        case 1:
                        {
                            // Type 5 spawns a type 4 unit on each attack, up to 8 alive at once.
                            // destroyUnit lowers the count.
                            if (unitType[i] == 5 && unitSpawns[i] < 8)
                            {
                                spawnUnit((byte) 4, unitCol[i], unitRow[i], unitTargetDist[i], directionTo(unitCol[i], unitRow[i], playerCol, playerRow), false, i);
                                ++unitSpawns[i];
                            }
                            break;
                        }
                        case 3:
                        {
                            // Behaviour 3 only strikes at distance 1, and then always rolls 100.
                            if (unitTargetDist[i] == 1)
                            {
                                chance = 100;
                            }
                            break;
                        }
                        case 4:
                        {
                            // Type 2 spawns up to 5 alive at once: a roll of 1 to 5 gives type 0,
                            // 6 to 20 gives type 3, and anything higher gives type 4.
                            if (unitType[i] == 2 && unitSpawns[i] < 5)
                            {
                                final int roll;
                                int type;
                                if ((roll = rand(1, 100)) <= 5)
                                {
                                    type = 0;
                                }
                                else if (roll <= 20)
                                {
                                    type = 3;
                                }
                                else
                                {
                                    type = 4;
                                }
                                spawnUnit((byte) type, unitCol[i], unitRow[i], unitTargetDist[i], directionTo(unitCol[i], unitRow[i], playerCol, playerRow), false, i);
                                ++unitSpawns[i];
                            }
                            break;
                        }
                        default:
                        {
                            chance = unitHitChance(i);
                            break;
                        }
                    }
                    // A moving player halves the chance; for example, type 1 at distance 5 has 180
                    // - 90 = 90, which becomes 45, so 46 in 101.
                    if (moving)
                    {
                        chance >>= 1;
                    }
                    if (rand(0, 100) <= chance)
                    {
                        // cooldown is the hazard timer shared with checkHazard.
                        cooldown = 500;
                        // Damage is column 4, halved for a slowed unit and halved again under
                        // effect 4; 6 becomes 3 and then 1.
                        byte damage = unitStats[i][4];
                        switch (unitEffect[i])
                        {
                            case 3:
                            {
                                damage >>= 1;
                                break;
                            }
                            default:
                                break;
                        }
                        if (activeEffect == 4)
                        {
                            damage >>= 1;
                        }
                        emitSmoke(playerTileX, playerTileY, facing, damage, true);
                        spawnBurst(playerX, playerY, 1, 3, 1, 1, 200, 1);
                        health -= damage;
                        if (health <= 0)
                        {
                            die();
                        }
                        hudDirty = true;
                    }
                }
            }
            else
            {
                unitAiming[i] = false;
                unitAlertTimer[i] = -1;
            }
        }
    }

    /**
     * Advances structure fires and cycling hazards. Burnable kinds go from state 4 (delay) to 2 (4
     * frames of ignition, after which the tile may change) to 1 (45 frames of burning that spread
     * fire) to 3 (done). Kinds 2 and 5 switch between active state 0 for 4.5 seconds and waiting
     * state 4 for 5 to 10 seconds.
     */
    private void updateStructures(final int dt)
    {
        for (int i = 0; i < structureCount; ++i)
        {
            if (structKind[i] != 5 && structKind[i] != 2)
            {
                if (structState[i] != 0 && structState[i] != 3)
                {
                    // State 4 counts down the delay set by ignite; other states count up to 100 ms
                    // frames.
                    if (structState[i] == 4)
                    {
                        structTimer[i] -= dt;
                        if (structTimer[i] <= 0)
                        {
                            structState[i] = 2;
                        }
                    }
                    else
                    {
                        structTimer[i] += dt;
                    }
                    if (structState[i] == 2)
                    {
                        if (structTimer[i] > 100)
                        {
                            structTimer[i] = 0;
                            ++structFrame[i];
                            if (structFrame[i] >= 4)
                            {
                                structFrame[i] = 0;
                                // When ignition ends, the tile is replaced for kinds with a
                                // tileStructIds entry and the view is redrawn at that cell.
                                if (structTileIds[structKind[i]] > -1)
                                {
                                    tiles[structRow[i] * mapCols + structCol[i]] = (byte)structTileIds[structKind[i]];
                                    mapView.updateTile(camera[0], camera[1], structCol[i], structRow[i]);
                                }
                                structState[i] = 1;
                            }
                        }
                    }
                    else if (structState[i] == 1)
                    {
                        // While burning, the fire hides type 10 and 11 items in the 3×3 block. It
                        // also sets the player burning and sets fire to units on the centre cell
                        // and on neighbours marked in area.
                        final byte[] area = structArea[i];
                        byte slot = 0;
                        for (int dy = -1; dy < 2; ++dy)
                        {
                            for (int dx = -1; dx < 2; ++dx)
                            {
                                for (int j = 0; j < itemCapacity - 10; ++j)
                                {
                                    if (itemVisible[j] && itemActive[j] && (itemType[j] == 10 || itemType[j] == 11) && itemCol[j] == structCol[i] + dx && itemRow[j] == structRow[i] + dy)
                                    {
                                        itemVisible[j] = false;
                                    }
                                }
                                if ((dx == 0 && dy == 0) || ((dx != 0 || dy != 0) && area[slot] == 1))
                                {
                                    if (playerCol == structCol[i] + dx && playerRow == structRow[i] + dy)
                                    {
                                        burning = true;
                                    }
                                    for (int k = 0; k < unitCapacity; ++k)
                                    {
                                        if (unitState[k] == 1 && !unitBurning[k] && unitCol[k] == structCol[i] + dx && unitRow[k] == structRow[i] + dy)
                                        {
                                            unitBurning[k] = true;
                                            unitBurnTimer[k] = 0;
                                        }
                                    }
                                }
                                if (dx != 0 || dy != 0)
                                {
                                    ++slot;
                                }
                            }
                        }
                        // Frames advance every 100 ms. After frame 43 smoke bursts rise. After
                        // frame 37 a random neighbour flag becomes 3, which stops that cell
                        // burning and being drawn. At frame 45 the fire goes out.
                        if (structTimer[i] > 100)
                        {
                            structTimer[i] = 0;
                            ++structFrame[i];
                            if (structFrame[i] > 43)
                            {
                                spawnBurst(structCol[i] * 12 + 6 << 16, structRow[i] * 12 + 12 - 3 << 16, 1, 1, 3, 6, 1500, 4);
                            }
                            if (structFrame[i] > 45 - 8)
                            {
                                structArea[i][rand(0, 7)] = 3;
                            }
                            if (structFrame[i] >= 45)
                            {
                                structFrame[i] = 0;
                                structState[i] = 3;
                            }
                        }
                    }
                }
            }
            else if (structState[i] == 0)
            {
                structTimer[i] += dt;
                if (structTimer[i] > 100)
                {
                    structTimer[i] = 0;
                    ++structFrame[i];
                    // Kind 2 gives off a burst every 14 frames while active.
                    if (structKind[i] == 2 && structFrame[i] % 14 == 0)
                    {
                        spawnBurst(structCol[i] * 12 + 6 << 16, structRow[i] * 12 + 6 << 16, 1, 3, 5, 8, 1500, 4);
                    }
                    if (structFrame[i] >= 45)
                    {
                        structFrame[i] = 0;
                        structTimer[i] = -rand(5000, 10000);
                        structState[i] = 4;
                    }
                }
            }
            else if (structState[i] == 4)
            {
                // The wait counts up from its negative start, and the structure becomes active at
                // zero.
                structTimer[i] += dt;
                if (structTimer[i] >= 0)
                {
                    structFrame[i] = 0;
                    structTimer[i] = 0;
                    structState[i] = 0;
                }
            }
        }
    }

    /**
     * Twice column 3 minus 18 per tile of distance. For example, type 0 (100) at distance 4 gives
     * 200 - 72 = 128, so it always hits.
     */
    private int unitHitChance(final int unit)
    {
        return (unitStats[unit][3] << 1) - unitTargetDist[unit] * 18;
    }

    /**
     * Runs one frame. The fade and return states are handled first, dt is clamped to 1 to 250 ms,
     * and then the subsystems update in a fixed order. The player moves first, then sight uses the
     * units' new cells and the resulting pathDirty, targeting reads the distances sight stored,
     * and attacks come last. Leaving is flagged once pending messages are gone, or in the end
     * sequence.
     */
    public final void update(int dt)
    {
        if (screenState == 4)
        {
            exitAfterFade();
            return;
        }
        if (returnRequested)
        {
            Navigator.post(11, this);
            returnRequested = false;
            return;
        }
        if (suspended)
        {
            return;
        }
        // While the curtain is closing, only the curtain moves; states 1 and 4 wait.
        if (screenState != 0)
        {
            if (screenState != 1 && screenState != 4)
            {
                updateCurtain(dt);
            }
            return;
        }
        if (dt < 1)
        {
            dt = 1;
        }
        if (dt > 250)
        {
            dt = 250;
        }
        // With the full-map view open, units, items and fires pause.
        if (activeEffect == 7)
        {
            updateMessages();
            updatePlayer(dt);
            return;
        }
        updateMessages();
        if (timedMode)
        {
            updateTimer(dt);
        }
        updatePlayer(dt);
        if (unitCapacity > 0)
        {
            updateUnits(dt);
            updateSight(dt);
            updateTargetingAuto(dt);
            updateAttacks(dt);
        }
        updateItems(dt);
        updateStructures(dt);
        updateEmitters(dt);
        updateFx(dt);
        if ((returning && !messageShowing) || endSequence)
        {
            pendingState = 99;
        }
    }

    /**
     * Counts whole seconds in timed mode; at 999 the player dies.
     */
    private void updateTimer(final int dt)
    {
        timerTicks += dt;
        if (timerTicks >= 1000)
        {
            timerTicks = 0;
            ++timerSeconds;
            if (timerSeconds >= 999)
            {
                timedMode = false;
                die();
            }
        }
    }

    /**
     * After the curtain closes: 99 saves and leaves through saveAndExit, -1 waits, and any other
     * value sets Launcher.phase and posts screen 17. suspended stops further updates either way.
     */
    private void exitAfterFade()
    {
        if (pendingState != -1)
        {
            suspended = true;
            if (pendingState == 99)
            {
                saveAndExit();
                return;
            }
            screenState = 1;
            Launcher.phase = pendingState;
            Navigator.post(17, this);
        }
    }

    /**
     * Draws the frame. The fade states draw only black or the curtain. Otherwise either the
     * full-map view or the play view is drawn, in layers: map, background effects, pickups, items,
     * structures, units, player, particles, foreground effects and walls. After that come the
     * timed-mode border, the HUD when hudDirty is set, and a corner sprite.
     */
    public final void paint(final Graphics graphics)
    {
        if (suspended)
            return;
        if (screenState == 4)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (screenState == 5)
        {
            drawCurtain(graphics);
            return;
        }
        // The first paint after enter clears the whole screen once a popup or this screen is
        // current.
        if (justEntered && (Navigator.current() instanceof Popup || Navigator.current() instanceof Game))
        {
            justEntered = false;
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            hudDirty = true;
        }
        // Clipped to the play view so that sprites do not spill into the HUD.
        graphics.setClip(0, 0, viewWidth, viewHeight);
        if (activeEffect == 7)
        {
            drawMinimap(graphics);
        }
        else
        {
            mapView.draw(graphics, camera[0], camera[1], 0, 0);
            drawFx(false, graphics);
            drawPickups(graphics);
            drawItems(graphics);
            drawStructures(graphics);
            drawUnits(graphics);
            drawPlayer(graphics);
            drawEmitters(graphics);
            drawFx(true, graphics);
            if (wallCount > 0)
                drawWalls(graphics);
            if (timedMode)
                drawBorder(graphics);
            graphics.setColor(0);
            graphics.drawLine(0, 0, viewWidth - 1, 0);
            graphics.drawLine(0, viewHeight - 1, viewWidth - 1, viewHeight - 1);
        }
        graphics.setColor(0xFFFFFF);
        graphics.setClip(0, 0, viewWidth, viewHeight + hudHeight);
        if (hudDirty)
            drawHud(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (Navigator.current() instanceof Game)
            drawCursor(graphics);
    }

    /**
     * Flashes the border for the first half of every second in timed mode.
     */
    private void drawBorder(final Graphics graphics)
    {
        graphics.setColor(0xFF0000);
        if (timerTicks < 500)
            graphics.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
    }

    /**
     * Black bars grow from the top and bottom for a death fade and from the left and right
     * otherwise, curtainWidth pixels each.
     */
    private void drawCurtain(final Graphics graphics)
    {
        graphics.setColor(0);
        if (screenState == 4)
        {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (pendingState == 1)
        {
            graphics.fillRect(0, 0, screenWidth, curtainWidth);
            graphics.fillRect(0, screenHeight - curtainWidth, screenWidth, screenHeight);
            return;
        }
        graphics.fillRect(0, 0, curtainWidth, screenHeight);
        graphics.fillRect(screenWidth - curtainWidth, 0, curtainWidth, screenHeight);
    }

    /**
     * Each emitter's points are shifted right by 14 to get pixels and drawn as single pixels in
     * that emitter's colour. For dust, grey scales values[i] against 700.
     */
    private static void drawEmitters(final Graphics graphics)
    {
        for (int i = 0; i <= smokeEmitter.last; ++i)
        {
            final int x = (smokeEmitter.xs[i] >> 14) - camera[0] + (viewWidth >> 1);
            final int y = (smokeEmitter.ys[i] >> 14) - camera[1] + (viewHeight >> 1);
            graphics.setColor(0x770000);
            graphics.drawLine(x, y, x, y);
        }
        for (int i = 0; i <= fireEmitter.last; ++i)
        {
            final int x = (fireEmitter.xs[i] >> 14) - camera[0] + (viewWidth >> 1);
            final int y = (fireEmitter.ys[i] >> 14) - camera[1] + (viewHeight >> 1);
            graphics.setColor(0xFFCC00);
            graphics.drawLine(x, y, x, y);
        }
        for (int i = 0; i <= debrisEmitter.last; ++i)
        {
            final int x = (debrisEmitter.xs[i] >> 14) - camera[0] + (viewWidth >> 1);
            final int y = (debrisEmitter.ys[i] >> 14) - camera[1] + (viewHeight >> 1);
            graphics.setColor(0xFFCC00);
            graphics.drawLine(x, y, x, y);
        }
        for (int i = 0; i <= hitEmitter.last; ++i)
        {
            final int x = (hitEmitter.xs[i] >> 14) - camera[0] + (viewWidth >> 1);
            final int y = (hitEmitter.ys[i] >> 14) - camera[1] + (viewHeight >> 1);
            graphics.setColor(0x0099FF);
            graphics.drawLine(x, y, x, y);
        }
        for (int i = 0; i <= dustEmitter.last; ++i)
        {
            final int x = (dustEmitter.xs[i] >> 14) - camera[0] + (viewWidth >> 1);
            final int y = (dustEmitter.ys[i] >> 14) - camera[1] + (viewHeight >> 1);
            final int grey = 255 * dustEmitter.values[i] / 700;
            graphics.setColor(grey, grey, grey);
            graphics.drawLine(x, y, x, y);
        }
    }

    /**
     * Draws each wall as a run of 12-pixel sprites. Horizontal segments (x1 different from x2)
     * step along x, and vertical ones step along y. Sprites above 103 use a scale shift of 1 and
     * the others a shift of 2.
     */
    private void drawWalls(final Graphics graphics)
    {
        graphics.setColor(0);
        for (int i = 0; i < wallCount; ++i)
        {
            int shift;
            if (wallSprite[i] > 103)
            {
                shift = 1;
            }
            else
            {
                shift = 2;
            }
            final int originX = (camera[0] << shift) - (viewWidth >> 1);
            final int originY = (camera[1] << shift) - (viewHeight >> 1);
            if (wallX1[i] - wallX2[i] != 0)
            {
                for (int k = 0; k < wallX2[i] - wallX1[i] << shift; ++k)
                {
                    final int x = (wallX1[i] << shift) * 12 + k * 12 + 6 - originX;
                    final int y = (wallY1[i] << shift) * 12 + 6 - originY;
                    if (onScreen(x, y, 12))
                    {
                        if (shift == 1)
                        {
                            Resources.drawSprite(x, y, wallSprite[i] + 1, graphics);
                        }
                        Resources.drawSprite(x, y, wallSprite[i], graphics);
                    }
                }
            }
            else
            {
                for (int k = 0; k < wallY2[i] - wallY1[i] << shift; ++k)
                {
                    final int x = (wallX1[i] << shift) * 12 + 6 - originX;
                    final int y = (wallY1[i] << shift) * 12 + k * 12 + 6 - originY;
                    if (onScreen(x, y, 12))
                    {
                        if ((shift == 1 && wallSprite[i] == 110) || wallSprite[i] == 104)
                        {
                            Resources.drawSprite(x, y, wallSprite[i] + 1, graphics);
                        }
                        Resources.drawSprite(x, y, wallSprite[i], graphics);
                    }
                }
            }
        }
    }

    /**
     * For burnable kinds, state 0 draws only target corners and states 2 and 1 draw the flame on
     * the centre and on every neighbour flagged 1. Kinds 2 and 5 draw a flicker only while active.
     */
    private static void drawStructures(final Graphics graphics)
    {
        for (int i = 0; i < structureCount; ++i)
        {
            if (structKind[i] != 5 && structKind[i] != 2)
            {
                switch (structState[i])
                {
                    case 0:
                    case 1:
                    case 2:
                    {
                        final int x = structCol[i] * 12 - camera[0] + (viewWidth >> 1);
                        final int y = structRow[i] * 12 - camera[1] + (viewHeight >> 1);
                        if (structState[i] == 0)
                        {
                            if (targetStructure == i)
                            {
                                graphics.setColor(0xFF0000);
                                drawCorners(x + 6, y + 6, 12, 12, graphics);
                            }
                            break;
                        }
                        int slot = 0;
                        final byte[] area = structArea[i];
                        for (int dy = -1; dy < 2; ++dy)
                        {
                            for (int dx = -1; dx < 2; ++dx)
                            {
                                int sprite = -1;
                                int spriteX = 0;
                                int spriteY = 0;
                                if ((dx == 0 && dy == 0) || ((dx != 0 || dy != 0) && area[slot] == 1))
                                {
                                    spriteX = x + (dx * 12 + 6);
                                    spriteY = y + (dy * 12 + 6);
                                    // Ignition frames on diagonal neighbours are shifted 6 pixels
                                    // towards the centre column and 3 pixels towards the centre
                                    // row.
                                    if (structState[i] == 2)
                                    {
                                        sprite = 116 + structFrame[i];
                                        if (slot != 0 && slot != 5)
                                        {
                                            if (slot == 2 || slot == 7)
                                            {
                                                spriteX -= 6;
                                                spriteY += ((slot == 2) ? 3 : -3);
                                            }
                                        }
                                        else
                                        {
                                            spriteX += 6;
                                            spriteY += ((slot == 0) ? 3 : -3);
                                        }
                                    }
                                    else
                                    {
                                        sprite = 120 + structFrame[i] % 3;
                                    }
                                }
                                if (sprite > -1 && onScreen(spriteX, spriteY, 6) && uncovered((byte)(structCol[i] + dx), (byte)(structRow[i] + dy)))
                                {
                                    Resources.drawSprite(spriteX, spriteY, sprite, graphics);
                                }
                                if (dx != 0 || dy != 0)
                                {
                                    ++slot;
                                }
                            }
                        }
                        structArea[i] = area;
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (structState[i] == 0)
            {
                final int x = structCol[i] * 12 + 6 - camera[0] + (viewWidth >> 1);
                final int y = structRow[i] * 12 + 6 - camera[1] + (viewHeight >> 1);
                if (onScreen(x, y, 6) && uncovered(structCol[i], structRow[i]))
                {
                    Resources.drawSprite(x, y - 3, 120 + structFrame[i] % 3, graphics);
                }
            }
        }
    }

    /**
     * The corner sprite shows only while this game screen is the current one.
     */
    private void drawCursor(final Graphics graphics)
    {
        if (Navigator.current() == this)
        {
            Resources.drawSprite(screenWidth - 2 - Resources.spriteTable[99][2], screenHeight - 2 - Resources.spriteTable[99][3], 99, graphics);
        }
    }

    /**
     * Redraws the HUD. Each bar's full length is the span between the edges, and the fill is value
     * / 100 of it in 16.16. For example, health 50 on a 120-pixel span gives (50 << 16) / 100 =
     * 32768, times 120, shifted right by 16, which is 60 pixels. Bars are drawn by tiling segment
     * sprites inside a clip of the fill width.
     */
    private static void drawHud(final Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, barTop, viewWidth, hudHeight);
        final int span = rightEdge - leftEdge;
        final int healthWidth = 65536 * span >> 16;
        int healthFill = (health << 16) / 100 * healthWidth >> 16;
        // Any health above zero shows at least one pixel.
        if (health > 0 && healthFill <= 0)
        {
            healthFill = 1;
        }
        final int energyWidth = 65536 * span >> 16;
        final int energyFill = (energy << 16) / 100 * energyWidth >> 16;
        for (int i = 0; i < segCount; ++i)
        {
            Resources.drawSprite(leftEdge + segWidth * i, viewHeight + hudHeight - Resources.spriteTable[280][3], 280, graphics);
            Resources.drawSprite(leftEdge + segWidth * i, viewHeight, 296, graphics);
            Resources.drawSprite(leftEdge + segWidth * i, barTop, 276, graphics);
            Resources.drawSprite(leftEdge + segWidth * i, barBottom, 276, graphics);
        }
        // Auto aim draws a two-tone line across the bottom of the HUD.
        if (autoAim)
        {
            graphics.setColor(0xFF0000);
            graphics.drawLine(leftEdge, viewHeight + hudHeight - 6, leftEdge + healthWidth, viewHeight + hudHeight - 6);
            graphics.setColor(0x800000);
            graphics.drawLine(leftEdge, viewHeight + hudHeight - 5, leftEdge + healthWidth, viewHeight + hudHeight - 5);
        }
        graphics.setClip(leftEdge, barTop, healthWidth, 20);
        for (int i = 0; i < healthWidth / segWidth + 1; ++i)
        {
            Resources.drawSprite(leftEdge + segWidth * i, barTop, 277, graphics);
        }
        graphics.setClip(leftEdge, barTop, healthFill, 20);
        for (int i = 0; i < healthFill / segWidth + 1; ++i)
        {
            Resources.drawSprite(leftEdge + segWidth * i, barTop, 278, graphics);
        }
        graphics.setClip(leftEdge, barBottom, energyWidth, 20);
        for (int i = 0; i < energyWidth / segWidth + 1; ++i)
        {
            Resources.drawSprite(leftEdge + segWidth * i, barBottom, 277, graphics);
        }
        graphics.setClip(leftEdge, barBottom, energyFill, 20);
        for (int i = 0; i < energyFill / segWidth + 1; ++i)
        {
            Resources.drawSprite(leftEdge + segWidth * i, barBottom - 1, 279, graphics);
        }
        graphics.setClip(leftEdge, barBottom - 2, energyWidth, 1);
        graphics.setColor(0x5C564C);
        graphics.fillRect(leftEdge, barBottom - 2, energyWidth, 1);
        graphics.setClip(0, viewHeight, viewWidth, viewHeight + hudHeight);
        Resources.drawSprite(0, viewHeight, 274, graphics);
        Resources.drawSprite(rightEdge, viewHeight, 275, graphics);
        int weaponSprite = 297;
        if (weapon == 2)
        {
            weaponSprite = 298;
        }
        else if (weapon == 1)
        {
            weaponSprite = 299;
        }
        else if (weapon == 3)
        {
            weaponSprite = 300;
        }
        Resources.drawSprite(0, viewHeight, weaponSprite, graphics);
        // The weapon marker grows 2 pixels per weapon index. Its x offset depends on which of the
        // known leftEdge widths is in use.
        final int markerX = leftEdge - ((leftEdge == 34) ? 10 : ((leftEdge == 26) ? 8 : 14));
        final int markerY = viewHeight + hudHeight - ((leftEdge == 26) ? 4 : 7) - (weapon << 1);
        graphics.setColor(0xAA0000);
        graphics.fillRect(markerX, markerY, 2, 2 + 2 * weapon);
        Resources.drawSprite(viewWidth, viewHeight, itemIcons[selectedItem], graphics);
        // Slot 7 shows no count, and neither does the HUD layout whose leftEdge is 26.
        if (selectedItem != 7 && leftEdge != 26)
        {
            drawNumber(viewWidth - 11, viewHeight + hudHeight - 17, itemCount[selectedItem], graphics);
        }
        hudDirty = false;
    }

    /**
     * Full-map view for effect 7: one tileScale square per cell, coloured by tile id or class,
     * centred in the view. A pulsing ring marks the player, red circles mark units, and outlines
     * mark items by type. Type 5 covers are painted over in the background colour, and a scan line
     * sweeps down as phaseTimer runs through the 10-second effect.
     */
    private static void drawMinimap(final Graphics graphics)
    {
        graphics.setColor(0x0C1A1C);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        byte column = 0;
        byte line = 0;
        final int left = viewWidth - mapCols * tileScale >> 1;
        final int top = viewHeight - mapRows * tileScale >> 1;
        int y = top;
        for (int i = 0; i < tiles.length; ++i)
        {
            final int x = tileScale * (i % mapCols) + left;
            boolean visible = true;
            if (x > viewWidth + left || y > viewHeight + top)
            {
                visible = false;
            }
            if (visible)
            {
                if (tiles[i] == 83)
                {
                    graphics.setColor(0xA2364F);
                    graphics.fillRect(x, y, tileScale, tileScale);
                }
                else if (tiles[i] == 54)
                {
                    graphics.setColor(0xB22222);
                    graphics.fillRect(x, y, tileScale, tileScale);
                }
                else if (tileKind[tiles[i]] == 0 || tileKind[tiles[i]] == 3)
                {
                    graphics.setColor(0x34565C);
                    graphics.fillRect(x, y, tileScale, tileScale);
                }
            }
            ++column;
            if (column == mapCols)
            {
                column = 0;
                y = ++line * tileScale + top;
            }
        }
        graphics.setColor(0xFFFFFF);
        final int playerCell = playerRow * mapCols + playerCol;
        final int playerX0 = left + tileScale * (playerCell % mapCols);
        final int playerY0 = top + tileScale * (playerCell / mapCols);
        graphics.drawArc(playerX0 - animFrame, playerY0 - animFrame, tileScale + (animFrame << 1), tileScale + (animFrame << 1), 0, 360);
        graphics.setColor(0xFF0000);
        for (int j = 0; j < unitCapacity; ++j)
        {
            if (unitState[j] == 1)
            {
                final int cell = unitRow[j] * mapCols + unitCol[j];
                graphics.drawArc(left + tileScale * (cell % mapCols), top + tileScale * (cell / mapCols), tileScale, tileScale, 0, 360);
            }
        }
        for (int k = 0; k < itemCapacity - 10; ++k)
        {
            final int cell = itemRow[k] * mapCols + itemCol[k];
            final int x = left + tileScale * (cell % mapCols);
            final int cellY = top + tileScale * (cell / mapCols);
            switch (itemType[k])
            {
                case 0:
                {
                    // on these levels some triggers are shown like exits
                    boolean skip = true;
                    if (levelIndex == 11 || levelIndex == 6 || levelIndex == 7 || levelIndex == 8)
                    {
                        if (levelIndex == 11 && k == 2)
                        {
                            skip = false;
                        }
                        else if (levelIndex == 6 && ((itemType[2] == 5 && k > 6 && k < 15) || (itemType[2] == 0 && k > 2 && k < 11)))
                        {
                            skip = false;
                        }
                        else if (levelIndex == 7 && k == 15)
                        {
                            skip = false;
                        }
                        else if (levelIndex == 8 && k > 5 && k < 14)
                        {
                            skip = false;
                        }
                    }
                    if (!itemActive[k])
                    {
                        skip = true;
                    }
                    if (skip)
                    {
                        break;
                    }
                }
                // A type 0 item that is not skipped falls through and is drawn like a type 2 item.
                case 2:
                {
                    if (itemVisible[k])
                    {
                        boolean show = true;
                        // Items in the blink list disappear on even blink frames.
                        if (flashing && flashFrame % 2 == 0)
                        {
                            for (byte f = 0; f < flashList.length; ++f)
                            {
                                if (flashList[f] == k)
                                {
                                    show = false;
                                }
                            }
                        }
                        if (show)
                        {
                            graphics.setColor(0x008000);
                            graphics.drawRect(x - animFrame % 2, cellY - animFrame % 2, tileScale * itemW[k] + (animFrame % 2 << 1), tileScale * itemH[k] + (animFrame % 2 << 1));
                        }
                    }
                    break;
                }
                case 4:
                {
                    boolean show = true;
                    if (flashing && flashFrame % 2 == 0)
                    {
                        for (byte f = 0; f < flashList.length; ++f)
                        {
                            if (flashList[f] == k)
                            {
                                show = false;
                            }
                        }
                    }
                    if (show)
                    {
                        graphics.setColor(itemToggled[k] ? 0xF0F8FF : 0x696969);
                        graphics.drawRect(x, cellY, tileScale * itemW[k], tileScale * itemH[k]);
                    }
                    break;
                }
                case 6:
                {
                    if (itemActive[k])
                    {
                        graphics.setColor(0x00BFFF);
                        graphics.drawArc(x + 1, cellY + 1, tileScale - 2, tileScale - 2, 0, 360);
                    }
                    break;
                }
                case 7:
                {
                    if (!itemVisible[k] && itemDelay[k] == 0)
                    {
                        break;
                    }
                    graphics.setColor(itemActive[k] ? 0xBA0819 : 0x0F9A0E);
                    graphics.drawRect(x, cellY, tileScale, tileScale);
                    break;
                }
                case 8:
                {
                    if (itemVisible[k])
                    {
                        graphics.setColor(0xFFFF00);
                        graphics.drawArc(x, cellY, tileScale, tileScale, 0, 360);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Drawn last so that visible covers hide whatever they overlap.
        for (int l = 0; l < itemCapacity - 10; ++l)
        {
            if (itemType[l] == 5 && itemVisible[l])
            {
                final int cell = itemRow[l] * mapCols + itemCol[l];
                final int x = left + tileScale * (cell % mapCols);
                final int cellY = top + tileScale * (cell / mapCols);
                graphics.setColor(0x0C1A1C);
                graphics.fillRect(x, cellY, tileScale * itemW[l], tileScale * itemH[l]);
            }
        }
        // The scan line's y is viewHeight * phaseTimer / duration; halfway through the effect it
        // is at mid view.
        final int scanY = (viewHeight << 16) / effectDurations[activeEffect] * phaseTimer >> 16;
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, scanY, viewWidth, scanY);
    }

    /**
     * Draws unit slots in the pickup states: 4 with pulsing corners, 6, and 3.
     */
    private static void drawPickups(final Graphics graphics)
    {
        for (int i = 0; i < unitCapacity; ++i)
        {
            final int x = unitCenterX[i] - camera[0] + (viewWidth >> 1);
            final int y = unitCenterY[i] - camera[1] + (viewHeight >> 1);
            if ((unitState[i] == 4 || unitState[i] == 6 || unitState[i] == 3) && onScreen(x, y, 15) && uncovered(unitCol[i], unitRow[i]))
            {
                if (unitState[i] == 4)
                {
                    graphics.setColor(0xFFFFFF);
                    final int size = 10 + (animPhase % 2 << 1);
                    drawCorners(x, y, size, size, graphics);
                    Resources.drawSprite(x, y, 127, graphics);
                }
                else if (unitState[i] == 6)
                {
                    Resources.drawSprite(x, y, 142, graphics);
                }
                else if (unitState[i] == 3)
                {
                    Resources.drawSprite(x, y, 135, graphics);
                }
            }
        }
    }

    /**
     * Draws type 4 units in a separate first pass, beneath the others, then draws every other type
     * in state 1 from its facing side and frame. Burning, alert and health-bar overlays and target
     * corners are drawn for every on-screen unit.
     */
    private static void drawUnits(final Graphics graphics)
    {
        for (int i = 0; i < unitCapacity; ++i)
        {
            if (unitType[i] == 4 && unitState[i] == 1)
            {
                final int x = unitCenterX[i] - camera[0] + (viewWidth >> 1);
                final int y = unitCenterY[i] - camera[1] + (viewHeight >> 1);
                if (onScreen(x, y, 15) && uncovered(unitCol[i], unitRow[i]))
                {
                    int frame = 0;
                    if (unitMoving[i])
                    {
                        frame = unitFrame[i] % 2;
                    }
                    // Facings are reduced to four sides: 0 from up, 1 from facings 1 to 3, 2 from
                    // down, and 3 from facings 5 to 7.
                    final int side = unitFacing[i] < 1 ? 0 : unitFacing[i] < 4 ? 1 : unitFacing[i] > 4 ? 3 : 2;
                    switch (side)
                    {
                        case 0:
                        {
                            Resources.drawSprite(x, y, 205 + frame, graphics);
                            break;
                        }
                        case 1:
                        {
                            Resources.drawSprite(x, y, 199 + frame, graphics);
                            break;
                        }
                        case 2:
                        {
                            Resources.drawSprite(x, y, 203 + frame, graphics);
                            break;
                        }
                        case 3:
                        {
                            Resources.drawSprite(x, y, 201 + frame, graphics);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        for (int j = 0; j < unitCapacity; ++j)
        {
            final int x = unitCenterX[j] - camera[0] + (viewWidth >> 1);
            final int y = unitCenterY[j] - camera[1] + (viewHeight >> 1);
            if (onScreen(x, y, 15) && uncovered(unitCol[j], unitRow[j]))
            {
                switch (unitState[j])
                {
                    case 1:
                    {
                        final int side = unitFacing[j] < 1 ? 0 : unitFacing[j] < 4 ? 1 : unitFacing[j] > 4 ? 3 : 2;
                        switch (unitType[j])
                        {
                            case 0:
                            {
                                byte frame;
                                if (!unitMoving[j])
                                {
                                    frame = 0;
                                }
                                else
                                {
                                    frame = unitFrame[j];
                                }
                                switch (side)
                                {
                                    case 0:
                                    {
                                        if (frame % 2 == 0)
                                        {
                                            Resources.drawSprite(x, y, 249, graphics);
                                            Resources.drawSprite(x, y, 259, graphics);
                                        }
                                        Resources.drawSprite(x, y, 248, graphics);
                                        Resources.drawSprite(x, y, 243, graphics);
                                        if (unitAiming[j] && unitFrame[j] != 0)
                                        {
                                            Resources.drawSprite(x, y, 264 + unitFrame[j] % 2, graphics);
                                            Resources.drawSprite(x, y, 253 + unitFrame[j] % 2, graphics);
                                        }
                                        break;
                                    }
                                    case 1:
                                    {
                                        if (frame % 2 == 0)
                                        {
                                            Resources.drawSprite(x, y, 258, graphics);
                                            Resources.drawSprite(x, y, 247, graphics);
                                        }
                                        Resources.drawSprite(x, y, 246, graphics);
                                        Resources.drawSprite(x, y, 244, graphics);
                                        if (unitAiming[j] && unitFrame[j] != 0)
                                        {
                                            Resources.drawSprite(x, y, 262 + unitFrame[j] % 2, graphics);
                                            Resources.drawSprite(x, y, 255 + unitFrame[j] % 2, graphics);
                                        }
                                        break;
                                    }
                                    case 2:
                                    {
                                        if (frame % 2 == 0)
                                        {
                                            Resources.drawSprite(x, y, 249, graphics);
                                            Resources.drawSprite(x, y, 259, graphics);
                                        }
                                        Resources.drawSprite(x, y, 248, graphics);
                                        Resources.drawSprite(x, y, 242, graphics);
                                        if (unitAiming[j] && unitFrame[j] != 0)
                                        {
                                            Resources.drawSprite(x, y, 266 + unitFrame[j] % 2, graphics);
                                            Resources.drawSprite(x, y, 251 + unitFrame[j] % 2, graphics);
                                        }
                                        break;
                                    }
                                    case 3:
                                    {
                                        if (frame % 2 == 0)
                                        {
                                            Resources.drawSprite(x, y, 258, graphics);
                                            Resources.drawSprite(x, y, 247, graphics);
                                        }
                                        Resources.drawSprite(x, y, 246, graphics);
                                        Resources.drawSprite(x, y, 245, graphics);
                                        if (unitAiming[j] && unitFrame[j] != 0)
                                        {
                                            Resources.drawSprite(x, y, 260 + unitFrame[j] % 2, graphics);
                                            Resources.drawSprite(x, y, 256 + unitFrame[j] % 2, graphics);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 1:
                            {
                                int frame = 0;
                                if (unitMoving[j])
                                {
                                    frame = ((unitFrame[j] < 3) ? 1 : 0);
                                }
                                if (unitAiming[j])
                                {
                                    frame = 2;
                                }
                                switch (side)
                                {
                                    case 0:
                                    {
                                        Resources.drawSprite(x, y, 233 + frame, graphics);
                                        if (unitAiming[j] && unitFrame[j] == 0)
                                        {
                                            Resources.drawSprite(x, y, 238, graphics);
                                        }
                                        break;
                                    }
                                    case 1:
                                    {
                                        Resources.drawSprite(x, y, 227 + frame, graphics);
                                        if (unitAiming[j] && unitFrame[j] == 0)
                                        {
                                            Resources.drawSprite(x, y, 236, graphics);
                                        }
                                        break;
                                    }
                                    case 2:
                                    {
                                        Resources.drawSprite(x, y, 230 + frame, graphics);
                                        if (unitAiming[j] && unitFrame[j] == 0)
                                        {
                                            Resources.drawSprite(x, y, 239, graphics);
                                        }
                                        break;
                                    }
                                    case 3:
                                    {
                                        Resources.drawSprite(x, y, 224 + frame, graphics);
                                        if (unitAiming[j] && unitFrame[j] == 0)
                                        {
                                            Resources.drawSprite(x, y, 237, graphics);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 2:
                            {
                                Resources.drawSprite(x, y, 240, graphics);
                                Resources.drawSprite(x, y, 241, graphics);
                                break;
                            }
                            case 3:
                            {
                                byte frame = 0;
                                if (unitMoving[j])
                                {
                                    frame = ((unitFrame[j] == 2) ? (byte)0 : ((unitFrame[j] == 3) ? (byte)2 : unitFrame[j]));
                                }
                                else if (unitAiming[j])
                                {
                                    frame = ((unitFrame[j] < 2) ? unitFrame[j] : (byte)3);
                                }
                                switch (side)
                                {
                                    case 0:
                                    {
                                        Resources.drawSprite(x, y, 212 + frame, graphics);
                                        break;
                                    }
                                    case 1:
                                    {
                                        Resources.drawSprite(x, y, 216 + frame, graphics);
                                        break;
                                    }
                                    case 2:
                                    {
                                        Resources.drawSprite(x, y, 208 + frame, graphics);
                                        break;
                                    }
                                    case 3:
                                    {
                                        Resources.drawSprite(x, y, 220 + frame, graphics);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 5:
                            {
                                Resources.drawSprite(x, y, 207, graphics);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (unitBurning[j])
                {
                    Resources.drawSprite(x, y, 120 + unitBurnFrame[j] % 3, graphics);
                }
                if (unitAlertTimer[j] > 0 && unitType[j] != 5)
                {
                    Resources.drawSprite(x, y - 12, 123, graphics);
                    Resources.drawSprite(x, y - 12, 124, graphics);
                }
                else if (unitMode[j] == 1)
                {
                    graphics.setColor(0);
                    final byte maxHealth = unitStatTable[unitType[j]][2];
                    final byte unitHealth = unitStats[j][2];
                    // The health bar sits 12 pixels above the centre, 6 more for types 0 and 1.
                    int barY = y - 12;
                    if (unitType[j] == 1 || unitType[j] == 0)
                    {
                        barY -= 6;
                    }
                    graphics.drawRect(x - 6, barY, 12, 2);
                    final int percent;
                    if ((percent = 100 - ((maxHealth << 16) / (unitHealth << 16) * 10 >> 32)) > 80)
                    {
                        graphics.setColor(0x33CC33);
                    }
                    else if (percent > 60)
                    {
                        graphics.setColor(0xFFA000);
                    }
                    else
                    {
                        graphics.setColor(0xE83F00);
                    }
                    // Fill width is current over base health times 11 pixels. For example, 12 of
                    // 25 gives 5 pixels.
                    graphics.fillRect(x - 6 + 1, barY + 1, (unitHealth << 16) / maxHealth * 11 >> 16, 1);
                }
                if (targetUnit == j)
                {
                    graphics.setColor(0xFF0000);
                    drawCorners(x, y, 12, 12, graphics);
                }
            }
        }
    }

    /**
     * A cell is hidden when its top-left pixel lies inside any visible, active type 5 cover.
     */
    private static boolean uncovered(final byte col, final byte row)
    {
        for (int i = 0; i < itemCapacity - 10; ++i)
        {
            if (itemVisible[i] && itemActive[i] && itemType[i] == 5
                    && pointInRect(col * 12, row * 12, itemCol[i] * 12, itemRow[i] * 12, itemW[i] * 12, itemH[i] * 12))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws eight short corner strokes of width / 8 pixels around a box centred on the point. The
     * box is nudged by half a stroke so that the strokes meet.
     */
    private static void drawCorners(final int centerX, final int centerY, final int width, final int height, final Graphics graphics)
    {
        final int corner = width >> 3;
        final int halfW = width >> 1;
        final int halfH = height >> 1;
        final int x = centerX - (corner >> 1);
        final int y = centerY + (corner >> 1);
        graphics.drawLine(x - halfW, y - halfH, x - halfW + corner, y - halfH);
        graphics.drawLine(x + halfW, y - halfH, x + halfW + corner, y - halfH);
        graphics.drawLine(x - halfW, y - halfH, x - halfW, y - halfH + corner);
        graphics.drawLine(x + halfW + corner, y - halfH, x + halfW + corner, y - halfH + corner);
        graphics.drawLine(x - halfW, y + halfH - corner, x - halfW, y + halfH);
        graphics.drawLine(x + halfW + corner, y + halfH - corner, x + halfW + corner, y + halfH);
        graphics.drawLine(x - halfW, y + halfH, x - halfW + corner, y + halfH);
        graphics.drawLine(x + halfW, y + halfH, x + halfW + corner, y + halfH);
    }

    /**
     * Draws the player from facing and weapon. On top come the effect rings (slots 3 and 4) or the
     * alternative sprite set (slot 5, which skips everything else), then the auto-aim and burning
     * overlays and the muzzle flash.
     */
    private static void drawPlayer(final Graphics graphics)
    {
        final int x = playerTileX - camera[0] + (viewWidth >> 1);
        final int y = playerTileY - camera[1] + (viewHeight >> 1);
        if (dying)
        {
            Resources.drawSprite(x, y, 165, graphics);
            return;
        }
        final byte frame = moving ? animFrame : (byte)3;
        switch (activeEffect)
        {
            case 3:
            {
                graphics.setColor(0x7E0000);
                for (byte ring = 1; ring < 4; ++ring)
                {
                    // Three rings grow through each 312 ms phase, up to 36 pixels for the outer
                    // ring.
                    final int size = 12 * ring * phaseTimer / (effectDurations[activeEffect] >> 4);
                    graphics.drawArc(x - (size >> 1), y - (size >> 1) - (Resources.spriteTable[157][3] >> 1), size, size, 0, 360);
                }
                break;
            }
            case 4:
            {
                graphics.setColor(0x5F83AA);
                // Two rings pulse in opposite directions over each 187 ms phase, between 18 and 24
                // pixels.
                final int pulse = 6 * phaseTimer / (effectDurations[activeEffect] >> 5);
                final int outer = 18 + pulse;
                graphics.drawArc(x - (outer >> 1), y - (outer >> 1) - (Resources.spriteTable[157][3] >> 1) + 3, outer, outer, 0, 360);
                graphics.setColor(0x4A5674);
                final int inner = 18 + (6 - pulse);
                graphics.drawArc(x - (inner >> 1), y - (inner >> 1) - (Resources.spriteTable[157][3] >> 1) + 3, inner, inner, 0, 360);
                break;
            }
            case 5:
            {
                switch (facing)
                {
                    case 0:
                    {
                        Resources.drawSprite(x, y, 187 + frame, graphics);
                        break;
                    }
                    case 2:
                    {
                        Resources.drawSprite(x, y, 195 + frame, graphics);
                        break;
                    }
                    case 4:
                    {
                        Resources.drawSprite(x, y, 183 + frame, graphics);
                        break;
                    }
                    case 6:
                    {
                        Resources.drawSprite(x, y, 191 + frame, graphics);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        if (activeEffect == 5)
        {
            return;
        }
        int flash = -1;
        switch (facing)
        {
            case 0:
            {
                Resources.drawSprite(x, y, 153 + frame, graphics);
                switch (weapon)
                {
                    case 0:
                    {
                        if (animFrame % 2 == 0)
                        {
                            flash = 173;
                        }
                        break;
                    }
                    case 1:
                    {
                        if (animFrame % 2 == 0)
                        {
                            flash = 176;
                        }
                        break;
                    }
                    case 2:
                    {
                        if (animFrame % 2 == 0)
                        {
                            flash = 178;
                        }
                        break;
                    }
                    case 3:
                    {
                        if (animFrame % 2 == 0)
                        {
                            flash = 169;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 2:
            {
                Resources.drawSprite(x, y, 161 + frame, graphics);
                switch (weapon)
                {
                    case 0:
                    {
                        flash = 171;
                        break;
                    }
                    case 1:
                    {
                        flash = 174;
                        break;
                    }
                    case 2:
                    {
                        flash = 181;
                        break;
                    }
                    case 3:
                    {
                        flash = 166;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4:
            {
                Resources.drawSprite(x, y, 149 + frame, graphics);
                switch (weapon)
                {
                    case 0:
                    {
                        flash = 172;
                        break;
                    }
                    case 1:
                    {
                        flash = 177;
                        break;
                    }
                    case 2:
                    {
                        flash = 180;
                        break;
                    }
                    case 3:
                    {
                        flash = 168;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 6:
            {
                Resources.drawSprite(x, y, 157 + frame, graphics);
                switch (weapon)
                {
                    case 0:
                    {
                        flash = 170;
                        break;
                    }
                    case 1:
                    {
                        flash = 175;
                        break;
                    }
                    case 2:
                    {
                        flash = 179;
                        break;
                    }
                    case 3:
                    {
                        flash = 167;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        if (autoAim)
        {
            Resources.drawSprite(x, y, 182, graphics);
        }
        if (burning)
        {
            Resources.drawSprite(x, y, 120 + burnFrame % 3, graphics);
        }
        // The flash shows only during the first 260 ms after a shot. Weapon 2 reloads in 250 ms,
        // so its flash lasts the whole reload.
        if (flash > -1 && reloadTimer > 0 && reloadTimer > reloadTimes[weapon] - 260)
        {
            Resources.drawSprite(x, y, flash, graphics);
        }
    }

    /**
     * Draws a number right-aligned from its last digit, moving left one digit width per digit.
     * Zero uses sprite 295, and other digits use 285 plus the digit. Single digits are shifted
     * right by one width; for example, 42 draws 2 and then 4 to its left.
     */
    private static void drawNumber(int x, final int y, int value, final Graphics graphics)
    {
        final int digitWidth;
        int offset = (digitWidth = Resources.spriteTable[286][2] + 1) * (String.valueOf(value).length() >> 1) - (digitWidth >> 1);
        if (value < 10)
        {
            x += digitWidth;
        }
        if (value == 0)
        {
            Resources.drawSprite(x + offset, y, 295, graphics);
            return;
        }
        while (value != 0)
        {
            final int digit;
            Resources.drawSprite(x + offset, y, (digit = value % 10) != 0 ? 285 + digit : 295, graphics);
            value /= 10;
            offset -= digitWidth;
        }
    }

    /**
     * Draws items that are active, visible and not toggled, by type: blinking outlines for
     * triggers and exits, sprites for placed and moving items, black fills for covers, and a
     * pickup sprite with a pulsing corner marker chosen by subtype. Hidden type 7 items without a
     * delay are still drawn, dark.
     */
    private static void drawItems(final Graphics graphics)
    {
        for (int i = 0; i < itemCapacity; ++i)
        {
            if (itemActive[i] && !itemToggled[i] && itemVisible[i])
            {
                if (itemVisible[i] && itemType[i] == 7)
                {
                    final int x = itemCol[i] * 12 + 6 - camera[0] + (viewWidth >> 1);
                    final int y = itemRow[i] * 12 + 6 - camera[1] + (viewHeight >> 1);
                    if (onScreen(x, y, 15) && uncovered(itemCol[i], itemRow[i]))
                    {
                        graphics.setColor(0xBA0819);
                        graphics.fillRect(x - 2, y - 2, 4, 3);
                    }
                }
                else if (itemType[i] == 6 || itemType[i] == 8 || itemType[i] == 2 || itemType[i] == 12 || itemType[i] == 13 || itemType[i] == 14
                        || itemType[i] == 15 || itemType[i] == 5 || itemType[i] == 16 || itemType[i] == 0)
                {
                    if (itemType[i] == 0)
                    {
                        // on these levels some triggers are shown like exits
                        boolean skip = true;
                        if (levelIndex == 11 || levelIndex == 6 || levelIndex == 7 || levelIndex == 8)
                        {
                            if (levelIndex == 11 && i == 2)
                            {
                                skip = false;
                            }
                            else if (levelIndex == 6 && ((itemType[2] == 5 && i > 6 && i < 15) || (itemType[2] == 0 && i > 2 && i < 11)))
                            {
                                skip = false;
                            }
                            else if (levelIndex == 8 && i > 5 && i < 14)
                            {
                                skip = false;
                            }
                            else if (levelIndex == 7 && i == 15)
                            {
                                skip = false;
                            }
                        }
                        if (skip)
                        {
                            continue;
                        }
                    }
                    int x = itemCol[i] * 12 + 6 - camera[0] + (viewWidth >> 1);
                    int y = itemRow[i] * 12 + 6 - camera[1] + (viewHeight >> 1);
                    if (itemType[i] != 14 && itemType[i] != 15 && itemType[i] != 12 && itemType[i] != 13)
                    {
                        if (itemType[i] == 16)
                        {
                            Resources.drawSprite(x, y, 146, graphics);
                            if (animPhase % 2 != 0)
                            {
                                Resources.drawSprite(x, y, 147, graphics);
                            }
                            continue;
                        }
                        if (itemType[i] == 5)
                        {
                            graphics.setColor(0);
                            graphics.fillRect(x - 6, y - 6, itemW[i] * 12 + 6, itemH[i] * 12 + 6);
                            continue;
                        }
                    }
                    else
                    {
                        // Moving and placed items draw at their pixel position and are hidden by
                        // any cover over that position.
                        x = (itemPixelX[i] >> 16) - camera[0] + (viewWidth >> 1);
                        y = (itemPixelY[i] >> 16) - camera[1] + (viewHeight >> 1);
                        if (!uncovered((byte)(itemPixelX[i] / 12 >> 16), (byte)(itemPixelY[i] / 12 >> 16)))
                        {
                            continue;
                        }
                    }
                    if (onScreen(x, y, 48) && uncovered(itemCol[i], itemRow[i]))
                    {
                        int marker = 0;
                        switch (itemType[i])
                        {
                            case 0:
                            case 2:
                            {
                                graphics.setColor(0x008000);
                                graphics.drawRect(x - 6 - animPhase % 2, y - 6 - animPhase % 2, itemW[i] * 12 + (animPhase % 2 << 1), itemH[i] * 12 + (animPhase % 2 << 1));
                                break;
                            }
                            case 12:
                            {
                                Resources.drawSprite(x, y, 136, graphics);
                                break;
                            }
                            case 13:
                            {
                                Resources.drawSprite(x, y, 140, graphics);
                                // A drone with a target shows a muzzle flash for its facing, 5
                                // pixels lower.
                                if (itemData[i][1] != 99)
                                {
                                    y += 5;
                                    switch (itemData[i][0])
                                    {
                                        case 0:
                                        {
                                            if (animFrame % 2 == 0)
                                            {
                                                Resources.drawSprite(x, y, 173, graphics);
                                            }
                                            break;
                                        }
                                        case 2:
                                        {
                                            if (animFrame % 2 == 0)
                                            {
                                                Resources.drawSprite(x, y, 171, graphics);
                                            }
                                            break;
                                        }
                                        case 4:
                                        {
                                            if (animFrame % 2 == 0)
                                            {
                                                Resources.drawSprite(x, y, 172, graphics);
                                            }
                                            break;
                                        }
                                        case 6:
                                        {
                                            if (animFrame % 2 == 0)
                                            {
                                                Resources.drawSprite(x, y, 170, graphics);
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 14:
                            {
                                graphics.setColor(0x0099FF);
                                graphics.fillArc(x - 2, y - 2, 4, 4, 0, 360);
                                break;
                            }
                            case 15:
                            {
                                Resources.drawSprite(x, y, 137 + animPhase % 2, graphics);
                                break;
                            }
                            default:
                            {
                                switch (itemSubtype[i])
                                {
                                    case 0:
                                        Resources.drawSprite(x, y, 268, graphics);
                                        break;
                                    case 1:
                                        Resources.drawSprite(x, y, 269, graphics);
                                        break;
                                    case 2:
                                        Resources.drawSprite(x, y, 270, graphics);
                                        break;
                                    case 3:
                                        Resources.drawSprite(x, y, 271, graphics);
                                        break;
                                    case 4:
                                        Resources.drawSprite(x, y, 272, graphics);
                                        break;
                                    case 5:
                                        Resources.drawSprite(x, y, 273, graphics);
                                        break;
                                    case 7:
                                        marker = 6 + (animPhase % 2 << 1);
                                        Resources.drawSprite(x, y, 141, graphics);
                                        break;
                                    case 8:
                                        marker = 6 + (animPhase % 2 << 1);
                                        Resources.drawSprite(x, y, 136, graphics);
                                        break;
                                    case 9:
                                        marker = 6 + (animPhase % 2 << 1);
                                        Resources.drawSprite(x, y, 139, graphics);
                                        break;
                                    case 10:
                                    case 11:
                                    case 12:
                                        marker = 8 + (animPhase % 2 << 1);
                                        Resources.drawSprite(x, y, 126, graphics);
                                        break;
                                    case 13:
                                        marker = 12 + (animPhase % 2 << 1);
                                        Resources.drawSprite(x, y, 140, graphics);
                                        break;
                                    case 14:
                                        marker = 6 + (animPhase % 2 << 1);
                                        Resources.drawSprite(x, y, 127, graphics);
                                        break;
                                    case 15:
                                        marker = 8 + (animPhase % 2 << 1);
                                        Resources.drawSprite(x, y, 146, graphics);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        }
                        if (marker > 0)
                        {
                            graphics.setColor(0xFFFFFF);
                            drawCorners(x, y, marker, marker, graphics);
                        }
                    }
                }
            }
            else
            {
                final int x = itemCol[i] * 12 + 6 - camera[0] + (viewWidth >> 1);
                final int y = itemRow[i] * 12 + 6 - camera[1] + (viewHeight >> 1);
                if (onScreen(x, y, 15) && uncovered(itemCol[i], itemRow[i]) && itemType[i] == 7 && !itemVisible[i] && itemDelay[i] == 0)
                {
                    graphics.setColor(0x181817);
                    graphics.fillRect(x - 2, y - 2, 4, 3);
                }
            }
        }
    }

    /**
     * Resets fade and pause state and calls resetLevel for the given level. mapView is dropped
     * here and rebuilt by buildLevel.
     */
    public final static void startLevel(final byte level)
    {
        screenState = 0;
        suspended = false;
        curtainWidth = 0;
        curtainTimer = 0;
        returning = false;
        levelIndex = level;
        resetLevel();
        mapView = null;
        System.gc();
    }

    /**
     * Creates the emitters, clears the effects and builds the map view from the loaded tiles, then
     * centres it on the player's clamped camera position. It needs the player position from
     * resetLevel, so it runs after startLevel.
     */
    public final static void buildLevel()
    {
        smokeEmitter = new Emitter(60, 0, 17, 0, 0, 0, false);
        fireEmitter = new Emitter(60, 0, 8, 0, 0, 0, false);
        debrisEmitter = new Emitter(15, 0, 4, 0, 0, 10, false);
        hitEmitter = new Emitter(30, 0, 4, 0, 0, 5, false);
        dustEmitter = new Emitter(35, 0, 0, 0, 0, 0, true);
        resetFx();
        mapView = new MapView(viewWidth, viewHeight, 12, 12, tiles, overlay, mapCols, mapRows, hasOverlay);
        updateCamera();
        mapView.center(camera[0], camera[1]);
    }

    /**
     * Playing the checkpoint level advances the checkpoint. Otherwise progress is set to the level
     * just left, or to the new level in the end sequence. On easy (difficulty 0), health and energy are
     * restored before saving. After the last level the game goes to screen 19 instead of 17.
     */
    public final void saveAndExit()
    {
        // Playing the checkpoint level moves the checkpoint forward; the javadoc lists the other
        // cases.
        if (!endSequence && prevLevel == Launcher.checkpoint)
        {
            ++Launcher.checkpoint;
            Launcher.instance.progress = levelIndex;
        }
        else if (endSequence)
        {
            Launcher.instance.progress = levelIndex;
        }
        else if (prevLevel != Launcher.instance.progress)
        {
            Launcher.instance.progress = prevLevel;
        }
        if (Launcher.difficulty == 0)
        {
            health = 100;
            energy = 100;
        }
        // Clears combat state before the values are saved.
        releaseAll();
        Launcher.saveData[1] = Launcher.checkpoint;
        Launcher.saveData[2] = health;
        Launcher.saveData[3] = energy;
        for (byte b = 0; b < 8; ++b)
        {
            Launcher.saveData[4 + b] = itemOwned[b];
            Launcher.saveData[12 + b] = itemCount[b];
        }
        for (byte b = 0; b < 4; ++b)
        {
            Launcher.saveData[20 + b] = weaponOwned[b];
        }
        Launcher.saveData[0] = levelIndex;
        screenState = 1;
        // prevLevel is the level just played.
        if (prevLevel == Launcher.levelIds.length - 1)
        {
            Navigator.post(19, this);
            return;
        }
        Launcher.phase = 7;
        Navigator.post(17, this);
    }

    /**
     * The first call starts a 1500 ms death pose. The second call, made by updatePlayer when the
     * pose ends, clears state and starts the vertical curtain that leads to phase 1, dropping
     * queued messages.
     */
    private static void die()
    {
        if (!dying)
        {
            dying = true;
            deathTicks = 1500;
            return;
        }
        dying = false;
        releaseAll();
        screenState = 5;
        pendingState = 1;
        messageCount = 0;
        Launcher.instance.gameStarted = false;
    }

    /**
     * Returns player combat state to neutral: no burning, no effects, no targets, no blinking,
     * reloaded and no beam.
     */
    private static void releaseAll()
    {
        dying = false;
        deathTicks = 0;
        burning = false;
        burnFrame = 0;
        burnTimer = 0;
        cooldown = 0;
        activeEffect = 99;
        phaseTimer = 0;
        effectTimer = 0;
        targetUnit = 99;
        targetStructure = 99;
        flashing = false;
        for (byte b = 0; b < flashList.length; ++b)
        {
            flashList[b] = -1;
        }
        reloadTimer = 0;
        beamActive = false;
    }

    /**
     * Moves a destroyed unit to its end state. Types 0 and 2 go to 2 with a burst, types 4 and 5
     * go to 3, and other types go to 3 or sometimes 4. It also handles the level 11 special drop,
     * frees its spawner's count, clears targeting and fires its death item.
     */
    private static void destroyUnit(final int unit)
    {
        switch (unitType[unit])
        {
            case 0:
            case 2:
            {
                unitState[unit] = 2;
                spawnBurst(unitPosX[unit], unitPosY[unit], 2, 4, 3, 3, 400, 0);
                break;
            }
            case 4:
            case 5:
            {
                unitState[unit] = 3;
                break;
            }
            default:
            {
                unitState[unit] = 3;
                // Once progress is past 3, types 1 and 3 may leave an energy pickup (state 4) with
                // a chance of rand(0, 100) ≤ twice their base health. Type 1 gives 31 in 101.
                if (Launcher.instance.progress > 3 && rand(0, 100) <= unitStatTable[unitType[unit]][2] << 1)
                {
                    unitState[unit] = 4;
                }
                break;
            }
        }
        if (levelIndex == 11 && !specialDropped)
        {
            ++killCount;
            // The chance grows with each kill: with 10 placed units the first kill drops it with 1
            // in 11, and after 10 kills the drop is certain.
            if (rand(0, unitCapacity - 10) < killCount)
            {
                unitState[unit] = 6;
                specialDropped = true;
            }
        }
        if (unitSpawner[unit] > -1)
        {
            if (unitFromItem[unit])
            {
                if (itemData[unitSpawner[unit]][1] > 0)
                {
                    --itemData[unitSpawner[unit]][1];
                }
            }
            else if (unitSpawns[unitSpawner[unit]] > 0)
            {
                --unitSpawns[unitSpawner[unit]];
            }
        }
        if (unit == targetUnit)
        {
            targetUnit = 99;
        }
        if (unitDeathItem[unit] != -1)
        {
            activateItem(unitDeathItem[unit], -1);
        }
        unitMode[unit] = 0;
        unitSpawns[unit] = 0;
        unitBurning[unit] = false;
        unitBurnFrame[unit] = 0;
    }

    public final void pause()
    {
        suspended = true;
    }

    public final void resume()
    {
        suspended = false;
    }

    /**
     * Out-of-map cells are always blocked. wallsOnly checks class 1 only, and otherwise classes 1,
     * 4 and 5 block.
     */
    private static boolean tileBlocked(final int col, final int row, final boolean wallsOnly)
    {
        if (col >= 0 && row >= 0 && col < mapCols && row < mapRows)
        {
            if (wallsOnly)
            {
                if (tileKindAt((byte)col, (byte)row) == 1)
                {
                    return true;
                }
            }
            else
            {
                final byte kind;
                if ((kind = tileKindAt((byte)col, (byte)row)) == 1 || kind == 4 || kind == 5)
                {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Advances the shared blink phase and each item's behaviour. Spawners tick, seekers, drones
     * and grenades move, and trigger items fire when the player's centre is inside them. Placed
     * and moving items fire on the first active unit within a 6 by 6 box around them.
     */
    private static void updateItems(final int dt)
    {
        animTick += dt;
        if (animTick > 100)
        {
            animTick = 0;
            ++animPhase;
            if (animPhase >= 4)
            {
                animPhase = 0;
            }
        }
        for (int i = 0; i < itemCapacity; ++i)
        {
            if ((itemType[i] == 7 || itemType[i] == 10 || itemType[i] == 6) && itemToggled[i] && resetHighlight)
            {
                itemToggled[i] = false;
            }
            if (itemActive[i] && itemType[i] != 7 && itemType[i] != 8 && itemType[i] != 10 && itemType[i] != 5 && itemType[i] != 4 && !itemToggled[i] && itemVisible[i])
            {
                switch (itemType[i])
                {
                    case 11:
                        itemTimer[i] += dt;
                        // The spawner fires every data[2] seconds while fewer than 5 of its units
                        // are alive.
                        if (itemTimer[i] > itemData[i][2] * 1000)
                        {
                            itemTimer[i] = 0;
                            if (itemData[i][1] < 5)
                            {
                                activateItem(i, -1);
                            }
                        }
                        continue;
                    case 12:
                        break;
                    // Seekers fall through the drone and grenade cases, whose type checks skip
                    // them, and then go on to the unit contact check.
                    case 15:
                        moveSeeker(i, dt);
                    case 13:
                        if (itemType[i] == 13)
                        {
                            updateDrone(i, dt);
                        }
                    case 14:
                        if (itemType[i] == 14)
                        {
                            moveGrenade(i, dt);
                        }
                        break;
                    default:
                        if (pointInRect(playerTileX, playerTileY, itemCol[i] * 12, itemRow[i] * 12, itemW[i] * 12, itemH[i] * 12))
                        {
                            // Returns at once, so later items are not updated on the frame a
                            // trigger fires.
                            activateItem(i, -1);
                            return;
                        }
                        continue;
                }
                for (int u = 0; u < unitCapacity; ++u)
                {
                    if (unitState[u] == 1 && pointInRect(itemPixelX[i] >> 16, itemPixelY[i] >> 16, unitCenterX[u] - 3, unitCenterY[u] - 3, 6, 6))
                    {
                        activateItem(i, u);
                        // Ends the scan so that each item hits at most one unit a frame.
                        u = unitCapacity;
                    }
                }
            }
        }
    }

    /**
     * Both edges are inclusive, so a point on the right or bottom edge is inside.
     */
    private static boolean pointInRect(final int x, final int y, final int left, final int top, final int width, final int height)
    {
        if (x >= left && x <= left + width && y >= top && y <= top + height)
        {
            return true;
        }
        return false;
    }

    /**
     * Moves a thrown grenade about 61 pixels a second (250 * 16 / 65536 per ms) in its facing.
     * Horizontal throws keep the throw row. When it hits a class-1 or out-of-map cell it starts a
     * fire on the last cell it was in and deactivates. Otherwise it gives off trail particles
     * every 75 ms.
     */
    private static void moveGrenade(final int item, final int dt)
    {
        int x = itemPixelX[item];
        int y = itemPixelY[item];
        switch (itemData[item][0])
        {
            case 0:
            {
                y -= (dt << 4) * 250;
                break;
            }
            case 2:
            {
                x += (dt << 4) * 250;
                break;
            }
            case 4:
            {
                y += (dt << 4) * 250;
                break;
            }
            case 6:
            {
                x -= (dt << 4) * 250;
                break;
            }
            default:
                break;
        }
        final byte col = (byte)(x / 12 >> 16);
        byte row = (byte)(y / 12 >> 16);
        if (itemData[item][0] == 6 || itemData[item][0] == 2)
        {
            row = itemRow[item];
        }
        if (tileBlocked(col, row, true))
        {
            addStructure((byte)(itemPixelX[item] / 12 >> 16), (byte)(itemPixelY[item] / 12 >> 16));
            ignite(structCol[structureCount - 1], structRow[structureCount - 1], 0);
            itemPixelX[item] = -1;
            itemPixelY[item] = -1;
            itemActive[item] = false;
            return;
        }
        itemPixelX[item] = x;
        itemPixelY[item] = y;
        itemCol[item] = col;
        itemRow[item] = row;
        itemTimer[item] += dt;
        if (itemTimer[item] > 75)
        {
            itemTimer[item] = 0;
            hitEmitter.emit(5, itemPixelX[item] >> 16, itemPixelY[item] >> 16, 25, 20, 50, 100);
        }
    }

    /**
     * Every 500 ms, scans active units within maxReach in line of sight; the highest matching
     * index becomes the target. The drone snaps its facing to one of four sides and fires. The hit
     * chance is 80 - 18 per tile; at 2 tiles that is 44, so 45 in 101. A hit deals 1 to 3 damage
     * and makes a wandering unit chase.
     */
    private static void updateDrone(final int item, final int dt)
    {
        itemTimer[item] += dt;
        if (itemTimer[item] > 500)
        {
            itemTimer[item] = 0;
            itemData[item][1] = 99;
            for (byte u = 0; u < unitCapacity; ++u)
            {
                final byte distance;
                if (unitState[u] == 1 && (distance = sightDistance(itemCol[item], itemRow[item], unitCol[u], unitRow[u])) <= maxReach && distance != -1 && distance < 10)
                {
                    itemData[item][2] = distance;
                    itemData[item][1] = u;
                }
            }
            if (itemData[item][1] != 99)
            {
                final byte target = itemData[item][1];
                itemData[item][0] = directionTo(itemCol[item], itemRow[item], unitCol[target], unitRow[target]);
                // Reduces the eight-way direction to side 0 to 3 and doubles it, so the stored
                // facing is 0, 2, 4 or 6.
                itemData[item][0] = (byte)((itemData[item][0] < 1 ? 0 : itemData[item][0] < 4 ? 1 : itemData[item][0] > 4 ? 3 : 2) << 1);
                if (rand(0, 100) <= 80 - itemData[item][2] * 18)
                {
                    final byte damage = (byte)rand(1, 3);
                    unitStats[target][2] -= damage;
                    switch (unitType[target])
                    {
                        case 0:
                        {
                            spawnBurst(unitPosX[target], unitPosY[target], 1, 3, 5, 5, 200, 3);
                            emitFire(unitCenterX[target], unitCenterY[target], facing, damage);
                            break;
                        }
                        default:
                        {
                            spawnBurst(unitPosX[target], unitPosY[target], 1, 3, 5, 5, 200, 2);
                            emitSmoke(unitCenterX[target], unitCenterY[target], facing, damage, false);
                            break;
                        }
                    }
                    if (unitStats[target][2] <= 0)
                    {
                        destroyUnit(target);
                        return;
                    }
                    if (unitMode[target] == 0)
                    {
                        unitMode[target] = 1;
                        unitPhase[target] = 0;
                    }
                }
            }
        }
    }

    /**
     * Moves a seeker about 33 pixels a second (135 units) in its facing. Horizontal seekers keep
     * their launch row. A class-1 or out-of-map cell ends it with a burst.
     */
    private static void moveSeeker(final int item, final int dt)
    {
        int x = itemPixelX[item];
        int y = itemPixelY[item];
        switch (itemData[item][0])
        {
            case 0:
            {
                y -= (dt << 4) * 135;
                break;
            }
            case 2:
            {
                x += (dt << 4) * 135;
                break;
            }
            case 4:
            {
                y += (dt << 4) * 135;
                break;
            }
            case 6:
            {
                x -= (dt << 4) * 135;
                break;
            }
            default:
                break;
        }
        final byte col = (byte)(x / 12 >> 16);
        byte row = (byte)(y / 12 + (Resources.spriteTable[153][3] - 2) >> 16);
        if (itemData[item][0] == 6 || itemData[item][0] == 2)
        {
            row = itemRow[item];
        }
        if (tileBlocked(col, row, true))
        {
            spawnBurst(itemPixelX[item], itemPixelY[item], 2, 4, 3, 3, 400, 0);
            itemActive[item] = false;
            return;
        }
        itemPixelX[item] = x;
        itemPixelY[item] = y;
        itemCol[item] = col;
        itemRow[item] = row;
        itemTimer[item] += dt;
        if (itemTimer[item] > 75)
        {
            itemTimer[item] = 0;
            hitEmitter.emit(5, itemPixelX[item] >> 16, itemPixelY[item] >> 16, 25, 20, 50, 100);
        }
    }

    /**
     * Fires the first visible, active type 7, 8 or 10 item on the row whose column matches either
     * edge column. It stops movement and returns true so that the caller does not move the player
     * this frame.
     */
    private static boolean pickupAt(final byte leftCol, final byte rightCol, final byte row)
    {
        for (int i = 0; i < itemCapacity - 10; ++i)
        {
            if (itemVisible[i] && itemActive[i])
            {
                switch (itemType[i])
                {
                    case 7:
                    case 8:
                    case 10:
                    {
                        if (leftCol != itemCol[i] && rightCol != itemCol[i] || row != itemRow[i])
                        {
                            break;
                        }
                        activateItem(i, -1);
                        moveFlags = 0;
                        return true;
                    }
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Runs an item's action once its delay has been used up, then applies any unit and item lists
     * and counts down its uses. Types 0 and 6 walk itemData with one cursor through messages and
     * then the five lists in itemSpec order. Calls can nest: type 7 and the activate list call
     * back in for linked items.
     */
    public final static void activateItem(final int item, final int unit)
    {
        if (itemDelay[item] > 0)
        {
            --itemDelay[item];
        }
        if (itemDelay[item] == 0)
        {
            int toggleUnits = 0;
            int toggleItems = 0;
            byte cursor = 0;
            switch (itemType[item])
            {
                case 0:
                {
                    // The first message uses the trigger's icon. Later ones alternate between icon
                    // 6 and the trigger icon, but only when the message was actually queued.
                    queueIcon(itemData[item][0]);
                    cursor = 1;
                    for (int k = 0; k < itemSpec[item][0]; ++k)
                    {
                        if (queueMessage(unsigned(itemData[item][cursor])))
                        {
                            if (cursor % 2 == 0 && k > 0)
                            {
                                queueIcon(6);
                            }
                            else if (k > 0)
                            {
                                queueIcon(itemData[item][0]);
                            }
                        }
                        ++cursor;
                    }
                    // Item 15 on level 7 also starts the timed mode item.
                    if (levelIndex == 7 && item == 15)
                    {
                        spawnItem((byte) 16, playerCol, playerRow, (byte) 0);
                    }
                    toggleUnits = 1;
                    toggleItems = 1;
                    break;
                }
                // Sends each listed unit along a fresh path to the stored cell and sets it
                // walking.
                case 1:
                {
                    final byte destCol = itemData[item][0];
                    final byte destRow = itemData[item][1];
                    for (int k = 2; k < itemData[item].length; ++k)
                    {
                        final byte target = itemData[item][k];
                        findPath(target, destCol, destRow);
                        buildRoute(target, destCol, destRow);
                        unitSubState[target] = 0;
                    }
                    break;
                }
                case 2:
                {
                    // Exit: starts the fade (screenState 5). pendingState decides what happens
                    // when the fade ends: 99 saves and leaves the level, and any other value
                    // becomes Launcher.phase in exitAfterFade.
                    screenState = 5;
                    if (levelIndex == 7)
                    {
                        pendingState = 4;
                    }
                    else if (levelIndex == 14)
                    {
                        pendingState = 5;
                    }
                    else
                    {
                        pendingState = 99;
                    }
                    prevLevel = levelIndex;
                    levelIndex = itemData[item][0];
                    break;
                }
                case 3:
                {
                    endSequence = true;
                    screenState = 5;
                    pendingState = 99;
                    prevLevel = levelIndex;
                    levelIndex = itemData[item][0];
                    break;
                }
                case 4:
                {
                    // Switching flips every tile in the item's W by H block to the other member of
                    // its tileSwap pair. A second switch turns them back.
                    itemToggled[item] = !itemToggled[item];
                    final int shift = itemToggled[item] ? 1 : -1;
                    for (byte dy = 0; dy < itemH[item]; ++dy)
                    {
                        for (byte dx = 0; dx < itemW[item]; ++dx)
                        {
                            final byte col = (byte)(itemCol[item] + dx);
                            final byte row = (byte)(itemRow[item] + dy);
                            final int cell = row * mapCols + col;
                            byte swapIndex = 0;
                            for (byte s = 0; s < tileSwap.length; ++s)
                            {
                                if (tileSwap[s] == tiles[cell])
                                {
                                    swapIndex = s;
                                    break;
                                }
                            }
                            tiles[cell] = (byte)tileSwap[swapIndex + shift];
                            if (mapView != null)
                            {
                                mapView.updateTile(camera[0], camera[1], col, row);
                            }
                        }
                    }
                    break;
                }
                case 5:
                {
                    itemVisible[item] = !itemVisible[item];
                    break;
                }
                case 6:
                {
                    switch (itemSubtype[item])
                    {
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        {
                            // Subtypes 7 to 13 add one to item slot 0 to 6.
                            final byte slot = (byte)(itemSubtype[item] - 7);
                            ++itemCount[slot];
                            hudDirty = true;
                            break;
                        }
                        case 14:
                        {
                            if (energy == 100)
                            {
                                // At full energy the counter is raised by one, which the decrement
                                // at the end cancels, so the pickup stays for later.
                                ++itemCounter[item];
                                break;
                            }
                            byte gain = (byte)rand(15, 25);
                            // On hard (difficulty 1) the gain is halved: 15..25 becomes 7..12.
                            if (Launcher.difficulty == 1)
                            {
                                gain >>= 1;
                            }
                            if (energy + gain > 100)
                            {
                                energy = 100;
                            }
                            else
                            {
                                energy += gain;
                            }
                            hudDirty = true;
                            break;
                        }
                        default:
                            break;
                    }
                    toggleUnits = 1;
                    toggleItems = 1;
                    break;
                }
                case 7:
                {
                    // Fires each linked item, collects the linked indices and the data of linked
                    // type 0 items that fired into the blink list, and flips this item's tile
                    // between 50 and 51. Anything collected opens the full-map view for 10 seconds
                    // so the player can see the blink.
                    int flashCount = 0;
                    for (int k = 0; k < itemData[item].length; ++k)
                    {
                        final byte linked;
                        activateItem(linked = itemData[item][k], -1);
                        if (itemType[linked] == 0 && itemDelay[linked] == 0)
                        {
                            for (int l = 0; l < itemData[linked].length; ++l)
                            {
                                flashList[flashCount] = itemData[linked][l];
                                ++flashCount;
                            }
                        }
                        flashList[flashCount] = itemData[item][k];
                        ++flashCount;
                    }
                    if (tiles[itemRow[item] * mapCols + itemCol[item]] == 50)
                    {
                        tiles[itemRow[item] * mapCols + itemCol[item]] = 51;
                    }
                    else
                    {
                        tiles[itemRow[item] * mapCols + itemCol[item]] = 50;
                    }
                    mapView.updateTile(camera[0], camera[1], itemCol[item], itemRow[item]);
                    if (flashCount > 0)
                    {
                        flashing = true;
                        activeEffect = 7;
                        effectTimer = effectDurations[7];
                        hudDirty = true;
                        moveFlags = 0;
                    }
                    break;
                }
                case 8:
                {
                    int granted = 0;
                    for (int k = 1; k < itemData[item].length; ++k)
                    {
                        if (queueMessage(unsigned(itemData[item][k])))
                        {
                            if (granted % 2 != 0 && granted != 0)
                            {
                                queueIcon(6);
                            }
                            else
                            {
                                queueIcon(itemSubtype[item]);
                            }
                            ++granted;
                        }
                    }
                    break;
                }
                case 10:
                {
                    // Type 10 heals 1 point, capped at 100.
                    ++health;
                    if (health > 100)
                    {
                        health = 100;
                    }
                    hudDirty = true;
                    break;
                }
                case 11:
                {
                    // The new unit starts with its distance to the player already measured and a
                    // random straight facing of 0, 2, 4 or 6, and it counts towards the spawner's
                    // limit of 5.
                    spawnUnit(itemData[item][0], itemCol[item], itemRow[item], sightDistance(itemCol[item], itemRow[item], playerCol, playerRow), (byte)(rand(0, 3) << 1), true, item);
                    ++itemData[item][1];
                    break;
                }
                case 12:
                {
                    // A mine a unit walks onto starts a fire on its own cell and deals 10 damage.
                    addStructure(itemCol[item], itemRow[item]);
                    ignite(structCol[structureCount - 1], structRow[structureCount - 1], 0);
                    unitStats[unit][2] -= 10;
                    if (unitStats[unit][2] <= 0)
                    {
                        destroyUnit(unit);
                    }
                    break;
                }
                case 13:
                {
                    spawnBurst(unitPosX[unit], unitPosY[unit], 1, 3, 3, 3, 400, 0);
                    unitStats[unit][2] -= 10;
                    if (unitStats[unit][2] <= 0)
                    {
                        destroyUnit(unit);
                    }
                    break;
                }
                case 14:
                {
                    addStructure((byte)(itemPixelX[item] / 12 >> 16), (byte)(itemPixelY[item] / 12 >> 16));
                    ignite(structCol[structureCount - 1], structRow[structureCount - 1], 0);
                    itemPixelX[item] = -1;
                    itemPixelY[item] = -1;
                    unitStats[unit][2] -= 10;
                    if (unitStats[unit][2] <= 0)
                    {
                        destroyUnit(unit);
                    }
                    break;
                }
                case 15:
                {
                    // A seeker hit costs 15 health. A unit that survives is left burning
                    // (unitBurning).
                    spawnBurst(unitPosX[unit], unitPosY[unit], 2, 4, 5, 5, 1500, 4);
                    unitStats[unit][2] -= 15;
                    if (unitStats[unit][2] <= 0)
                    {
                        destroyUnit(unit);
                        break;
                    }
                    unitBurning[unit] = true;
                    break;
                }
                default:
                    break;
            }
            // The unit lists follow the messages: units to set to state 1, then units to set to
            // state 0.
            if (toggleUnits != 0)
            {
                for (int k = 0; k < itemSpec[item][1]; ++k)
                {
                    unitState[itemData[item][cursor++]] = 1;
                }
                for (int k = 0; k < itemSpec[item][2]; ++k)
                {
                    unitState[itemData[item][cursor++]] = 0;
                }
            }
            // The item lists follow: show, hide, then activate. Activated items are also made
            // active again.
            if (toggleItems != 0)
            {
                for (int k = 0; k < itemSpec[item][3]; ++k)
                {
                    final byte linked = itemData[item][cursor++];
                    itemVisible[linked] = true;
                }
                for (int k = 0; k < itemSpec[item][4]; ++k)
                {
                    final byte linked = itemData[item][cursor++];
                    itemVisible[linked] = false;
                }
                for (int k = 0; k < itemSpec[item][5]; ++k)
                {
                    final byte linked = itemData[item][cursor++];
                    itemActive[linked] = true;
                    activateItem(linked, -1);
                }
            }
            // A counter of 1 makes the item single-use; for example, spawned mines and drones
            // deactivate after their first hit.
            if (itemCounter[item] > 0)
            {
                --itemCounter[item];
                if (itemCounter[item] == 0)
                {
                    itemActive[item] = false;
                }
            }
        }
    }

    /**
     * A* from the unit's cell to the target over 8-neighbour moves. Straight steps cost 10 and
     * diagonal steps 14. Cells are ordered by 10 times the Manhattan tile distance plus the cost
     * so far. It returns true as soon as the target is first found as a neighbour, with pathTarget
     * set to it. Otherwise it returns false once the open heap is empty, with pathTarget left at
     * the start cell. buildRoute reads the parent chain it leaves.
     */
    public final static boolean findPath(final int unit, final byte targetCol, final byte targetRow)
    {
        final byte startCol = unitCol[unit];
        final byte startRow = unitRow[unit];
        final short start = (short)(startRow * mapCols + startCol);
        // Only the states are cleared; costs and parents are written again whenever a cell is
        // opened.
        for (int i = 0; i < mapCols * mapRows; ++i)
        {
            pathState[i] = 0;
        }
        pathCost[start] = (byte)(Math.abs(targetCol - startCol) + Math.abs(targetRow - startRow));
        pathG[start] = 0;
        pathParent[start] = start;
        pathState[start] = 2;
        pathHeap[1] = start;
        pathHeapSize = 1;
        pathExpanded = 0;
        pathTarget = start;
        while (pathHeapSize != 0)
        {
            // The heap root is the open cell with the lowest score. The last heap entry takes its
            // place before the sift below.
            final short current = pathHeap[1];
            final byte curRow = (byte)(current / mapCols);
            final byte curCol = (byte)(current % mapCols);
            pathState[current] = 1;
            ++pathExpanded;
            --pathHeapSize;
            pathHeap[1] = pathHeap[pathHeapSize + 1];
            // sift the moved node down the open-list heap
            short pos = 1;
            while (true)
            {
                final short parent = pos;
                if ((pos << 1) + 1 <= pathHeapSize)
                {
                    if (pathCost[pathHeap[parent]] * 10 + pathG[pathHeap[parent]] >= pathCost[pathHeap[parent << 1]] * 10 + pathG[pathHeap[parent << 1]])
                    {
                        pos = (short)(parent << 1);
                    }
                    if (pathCost[pathHeap[pos]] * 10 + pathG[pathHeap[pos]] >= pathCost[pathHeap[(parent << 1) + 1]] * 10 + pathG[pathHeap[(parent << 1) + 1]])
                    {
                        pos = (short)((parent << 1) + 1);
                    }
                }
                else if (parent << 1 <= pathHeapSize && pathCost[pathHeap[parent]] * 10 + pathG[pathHeap[parent]] >= pathCost[pathHeap[parent << 1]] * 10 + pathG[pathHeap[parent << 1]])
                {
                    pos = (short)(parent << 1);
                }
                if (parent == pos)
                {
                    break;
                }
                final short swap = pathHeap[parent];
                pathHeap[parent] = pathHeap[pos];
                pathHeap[pos] = swap;
            }
            for (byte dy = -1; dy <= 1; ++dy)
            {
                for (byte dx = -1; dx <= 1; ++dx)
                {
                    if (dy != 0 || dx != 0)
                    {
                        final byte nextCol = (byte)(curCol + dx);
                        final byte nextRow = (byte)(curRow + dy);
                        final short next = (short)(nextRow * mapCols + nextCol);
                        // A diagonal step is allowed only when both straight cells beside it are
                        // free, so paths never cut wall corners.
                        if (!tileBlocked(nextCol, nextRow, false) && (dx != dy && dx != -dy || !tileBlocked(nextCol, curRow, false) && !tileBlocked(curCol, nextRow, false))
                                && pathState[next] != 1)
                        {
                            int stepCost;
                            if (nextCol != curCol && nextRow != curRow)
                            {
                                stepCost = 14;
                            }
                            else
                            {
                                stepCost = 10;
                            }
                            final short cost = (short)(stepCost + pathG[current]);
                            // A cheaper route to an already open cell updates it and sifts it up
                            // from where it sits in the heap.
                            if (pathState[next] == 2)
                            {
                                if (cost < pathG[next])
                                {
                                    pathG[next] = cost;
                                    pathParent[next] = current;
                                    for (short k = 1; k <= pathHeapSize; ++k)
                                    {
                                        if (pathHeap[k] == next)
                                        {
                                            for (short up = k; up != 1 && pathCost[pathHeap[up]] * 10 + pathG[pathHeap[up]]
                                                    < pathCost[pathHeap[up >> 1]] * 10 + pathG[pathHeap[up >> 1]]; up >>= 1)
                                            {
                                                final short swap = pathHeap[up >> 1];
                                                pathHeap[up >> 1] = pathHeap[up];
                                                pathHeap[up] = swap;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // The target is accepted when found, without waiting for it to be
                                // expanded, so the search ends early.
                                if (nextCol == targetCol && nextRow == targetRow)
                                {
                                    pathParent[next] = current;
                                    pathState[next] = 1;
                                    pathG[next] = 0;
                                    pathCost[next] = 0;
                                    ++pathExpanded;
                                    pathTarget = next;
                                    return true;
                                }
                                short up = (short)(pathHeapSize + 1);
                                pathHeap[up] = next;
                                pathState[next] = 2;
                                pathG[next] = cost;
                                pathCost[next] = (byte)(Math.abs(targetCol - nextCol) + Math.abs(targetRow - nextRow));
                                pathParent[next] = current;
                                for (; up != 1
                                        && pathCost[pathHeap[up]] * 10 + pathG[pathHeap[up]] <= pathCost[pathHeap[up >> 1]] * 10 + pathG[pathHeap[up >> 1]]; up >>= 1)
                                {
                                    final short swap = pathHeap[up >> 1];
                                    pathHeap[up >> 1] = pathHeap[up];
                                    pathHeap[up] = swap;
                                }
                                ++pathHeapSize;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies the path found by the last findPath into the unit's route, from the start cell at
     * index 0 towards the target. At most 15 cells fit, so a longer path drops the cells nearest
     * the target. For example, a 20-cell path skips 5 and keeps the start plus the next 14. After
     * a failed search the route is just the unit's own cell, and the unit then stops.
     */
    private static boolean buildRoute(final int unit, final byte targetCol, final byte targetRow)
    {
        final int length;
        if ((length = countRoute()) <= 0)
        {
            System.out.println("Enemy " + unit + " got stuck.");
            return false;
        }
        int skip;
        int index;
        if ((skip = length - (routeCols[unit].length - 1)) > 0)
        {
            index = routeCols[unit].length - 1;
        }
        else
        {
            index = length;
        }
        routeSteps[unit] = (byte)index;
        routeIndex[unit] = 0;
        short node = pathTarget;
        --index;
        while (true)
        {
            if (skip <= 0)
            {
                routeCols[unit][index] = (byte)(node % mapCols);
                routeRows[unit][index] = (byte)(node / mapCols);
                --index;
            }
            else
            {
                --skip;
            }
            if (node == pathParent[node])
            {
                return true;
            }
            node = pathParent[node];
        }
    }

    /**
     * Counts cells on the parent chain from pathTarget back to the start, including both ends. A
     * pathTarget of cell 0 counts as a single cell.
     */
    public final static int countRoute()
    {
        short node;
        if ((node = pathTarget) <= 0)
        {
            return 1;
        }
        int count = 0;
        while (true)
        {
            ++count;
            if (node == pathParent[node])
            {
                return count;
            }
            node = pathParent[node];
        }
    }

    /**
     * Sprays 2 * amount smoke particles from 7 pixels above the point, at the angle angleFor gives
     * for the direction.
     */
    private static void emitSmoke(final int x, final int y, final byte direction, final byte amount, final boolean towardsPlayer)
    {
        final int angle = angleFor(direction, towardsPlayer);
        smokeEmitter.emitAngled(amount << 1, x, y - 7, 25, 20, angle, 40, 300, 50);
    }

    private static void emitFire(final int x, final int y, final byte direction, final byte amount)
    {
        final int angle = angleFor(direction, false);
        fireEmitter.emitAngled(amount << 1, x, y - 7, 25, 20, angle, 40, 300, 50);
    }

    /**
     * A fixed spray of 20 fire particles 10 pixels above a structure that was set alight.
     */
    private static void emitSparks(final int x, final int y)
    {
        fireEmitter.emit(20, x, y - 10, 25, 20, 600, 100);
    }

    /**
     * Maps a direction 0 to 7 to one of two angle tables in degrees: one for particles on the
     * player when it is hit (towardsPlayer) and one for hits the player deals. Unknown directions
     * give 0.
     */
    public final static int angleFor(final byte direction, final boolean towardsPlayer)
    {
        int angle = 0;
        if (towardsPlayer)
        {
            switch (direction)
            {
                case 0:
                {
                    angle = 0;
                    break;
                }
                case 4:
                {
                    angle = 180;
                    break;
                }
                case 6:
                {
                    angle = 90;
                    break;
                }
                case 2:
                {
                    angle = 135;
                    break;
                }
                case 7:
                {
                    angle = 45;
                    break;
                }
                case 1:
                {
                    angle = 270;
                    break;
                }
                case 5:
                {
                    angle = 225;
                    break;
                }
                case 3:
                {
                    angle = 315;
                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            switch (direction)
            {
                case 0:
                {
                    angle = 180;
                    break;
                }
                case 4:
                {
                    angle = 0;
                    break;
                }
                case 6:
                {
                    angle = 270;
                    break;
                }
                case 2:
                {
                    angle = 90;
                    break;
                }
                case 7:
                {
                    angle = 225;
                    break;
                }
                case 1:
                {
                    angle = 135;
                    break;
                }
                case 5:
                {
                    angle = 315;
                    break;
                }
                case 3:
                {
                    angle = 45;
                    break;
                }
                default:
                    break;
            }
        }
        return angle;
    }

    /**
     * True when the point lies inside the view widened by margin on every side.
     */
    private static boolean onScreen(final int x, final int y, final int margin)
    {
        if (x <= viewWidth + margin && x >= -margin && y <= viewHeight + margin && y >= -margin)
        {
            return true;
        }
        return false;
    }

    /**
     * Reads a byte as 0 to 255; for example, -1 becomes 255.
     */
    public final static int unsigned(final byte value)
    {
        return value & 0xFF;
    }

    /**
     * Random int from min to max inclusive. The top bit is cleared so the remainder is not
     * negative. For example, rand(15, 25) gives one of 11 values. A range of zero width (max = min
     * - 1) is widened so the remainder never divides by zero.
     */
    public final static int rand(final int min, int max)
    {
        if (max - min + 1 == 0)
        {
            ++max;
        }
        return (rng.nextInt() >>> 1) % (max - min + 1) + min;
    }

    /**
     * Queues a random number of effects of one kind. The first is at the point with no delay, and
     * each later one is offset by up to the spread in pixels (shifted into 16.16) and delayed by
     * up to maxDelay ms.
     */
    private static void spawnBurst(final int x, final int y, final int minCount, final int maxCount, final int spreadX, final int spreadY, final int maxDelay, final int kind)
    {
        int burstX = x;
        int burstY = y;
        int delay = 0;
        for (int i = 0; i < rand(minCount, maxCount); ++i)
        {
            addFx(burstX, burstY, kind, (byte)0, 500, delay);
            burstX = x + (rand(-spreadX, spreadX) << 16);
            burstY = y + (rand(-spreadY, spreadY) << 16);
            delay = rand(0, maxDelay);
        }
    }

    /**
     * Marks all 12 effect slots free.
     */
    private static void resetFx()
    {
        for (int i = 0; i < 12; ++i)
        {
            fxX[i] = -1;
        }
    }

    /**
     * Writes into the next ring slot, overwriting whatever it held.
     */
    private static void addFx(final int x, final int y, final int kind, final byte repeats, final int duration, final int delay)
    {
        fxX[fxSlot] = x;
        fxY[fxSlot] = y;
        fxKind[fxSlot] = (byte)kind;
        fxRepeats[fxSlot] = repeats;
        fxDuration[fxSlot] = (short)duration;
        fxDelay[fxSlot] = (short)delay;
        fxAge[fxSlot] = 0;
        ++fxSlot;
        if (fxSlot >= 12)
        {
            fxSlot = 0;
        }
    }

    /**
     * Each effect waits out its delay, then ages; when its duration is reached it replays while it
     * has repeats left and is then freed.
     */
    private static void updateFx(final int dt)
    {
        for (int i = 0; i < 12; ++i)
        {
            if (fxX[i] > -1)
            {
                if (fxDelay[i] <= 0)
                {
                    fxAge[i] += dt;
                    if (fxAge[i] >= fxDuration[i])
                    {
                        if (fxRepeats[i] > 0)
                        {
                            fxAge[i] = 0;
                            --fxRepeats[i];
                        }
                        else
                        {
                            fxX[i] = -1;
                        }
                    }
                }
                else
                {
                    fxDelay[i] -= dt;
                }
            }
        }
    }

    /**
     * Kind 4 effects draw in the background pass, before items and units, and every other kind in
     * the foreground pass. The frame is age * frameCount / duration; for example, 250 of 500 ms
     * with 6 frames gives frame 3.
     */
    private static void drawFx(final boolean foreground, final Graphics graphics)
    {
        for (int i = 0; i < 12; ++i)
        {
            if (fxX[i] > -1 && fxDelay[i] <= 0 && fxKind[i] > -1)
            {
                if (foreground && fxKind[i] == 4)
                {
                    continue;
                }
                if (!foreground && fxKind[i] != 4)
                {
                    continue;
                }
                final short[] frameParts = Resources.getFrameParts(fxKind[i]);
                final int frame = fxAge[i] * frameParts.length / fxDuration[i];
                final int x = (fxX[i] >> 16) - camera[0] + (viewWidth >> 1);
                final int y = (fxY[i] >> 16) - camera[1] + (viewHeight >> 1);
                if (onScreen(x, y, 12) && uncovered((byte)(fxX[i] / 12 >> 16), (byte)(fxY[i] / 12 >> 16)))
                {
                    Resources.drawFrame(x, y, frame, fxKind[i], graphics);
                }
            }
        }
    }
}
