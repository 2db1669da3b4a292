package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

/** The battle (issue 6): entered from the map, fought with the keys of state 80, ended back on the map. */
public class BattleTest {

    private Emulator emu;
    private GameEngine g;
    /**
     * Written by the watch thread in touch and read by the test thread, hence volatile.
     */
    private volatile boolean sawLoading;

    /**
     * Stopping the emulator even after a failed test keeps one game from running on into the next
     * test.
     */
    @After
    public void tearDown() {
        if (emu != null) {
            emu.stop();
        }
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void touchingAMonsterShowsTheLoadingScreenThenTheBattle() throws Exception {
        newGame();
        enter(3);
        BattleScreen b = touch(0);
        assertTrue(sawLoading);
        assertTrue(b.isRunning());
        assertTrue(b.isEnemy(0));
        assertEquals(0, b.monsters[0].getId());
        // the first member's command menu
        assertEquals(0, b.activeIndex);
        assertEquals(0, b.commandIndex);
    }

    @Test
    public void theGuardsQuestFightIsWonAndTheQuestIsRewardedOnTheMap() throws Exception {
        newGame();
        // Setup: quest 1 done and quest 2 taken (the program's own quest panel calls), the party
        // placed left of the guard.
        MissionPanel quests = (MissionPanel) g.panels[3];
        quests.setSelectedIndex(1);
        quests.accept(new Quest(2));
        emu.place(0, 7, 16);
        // The key is held so the party walks right until the guard is adjacent.
        emu.press(-4);
        emu.waitFor("the guard", () -> g.world.nextToNpc);
        emu.release(-4);
        // NPC menu, talk, then fire again with the guard's line open: the fight
        for (int i = 0; i < 6 && g.getState() == 30; i++) {
            // At most six taps, and tapping stops as soon as the state leaves 30 for the fight, so
            // a stuck dialogue fails at the wait below instead of looping.
            emu.tap(-5);
            emu.frames(4);
        }
        emu.waitForState(80);
        BattleScreen b = g.battleScreen;
        emu.waitFor("the command menu", () -> b.phase == 0);
        assertTrue(b.isEnemyGroup(GameEngine.buildEnemyGroup(10000, -1, -1, 1)));
        b.monsters[0].hpCounter.setCurrent(1); // setup: one blow ends it
        // The first fire chooses the attack and opens targeting; the second strikes the chosen
        // monster.
        act(b, -5, -5);
        assertTrue(b.won);
        emu.tap(-5);
        emu.waitForState(30);
        // State 2 is the completed state, as in Quest.isCompleted.
        emu.waitFor("quest 2 done", () -> quests.findQuest(2).isState(2));
        // hand it in: the engine's quest rewards
        for (int i = 0; i < 6 && quests.findQuest(2) != null; i++) {
            // Handing in removes the quest, so the loop ends once findQuest returns null.
            emu.tap(-5);
            emu.frames(4);
        }
        assertNull(quests.findQuest(2));
        assertTrue(((BackpackPanel) g.panels[0]).getCountById(170) > 0);
    }

    @Test
    public void anAttackHurtsTheChosenMonsterAndTheMonstersAnswer() throws Exception {
        newGame();
        enter(3);
        BattleScreen b = touch(0);
        Actor hero = g.actors[0];
        neverDodge(hero); // setup: every monster blow lands
        int monsterHp = b.monsters[0].hpCounter.getCurrent();
        int heroHp = hero.hpCounter.getCurrent();
        emu.tap(-5);
        // Phase 2 is target selection after the attack command.
        assertEquals(2, b.phase);
        act(b, -5);
        assertTrue(b.monsters[0].hpCounter.getCurrent() < monsterHp);
        // One full round, the monsters' answer included, has passed.
        assertEquals(1, b.turnCount);
        assertTrue(hero.hpCounter.getCurrent() < heroHp);
    }

    @Test
    public void aSkillHitsAndCostsItsManaOnce() throws Exception {
        newGame();
        enter(3);
        BattleScreen b = touch(0);
        Actor hero = g.actors[0];
        int mp = hero.mpCounter.getCurrent();
        int monsterHp = b.monsters[0].hpCounter.getCurrent();
        // Down moves the command from attack to skill.
        emu.tap(-2);
        emu.tap(-5);
        assertTrue(g.panels[4].isActive());
        Skill skill = SkillPanel.findSkill(6, hero.actions);
        act(b, -5, -5);
        // Mana falls by exactly one cost.
        assertEquals(mp - skill.getMpCost(), hero.mpCounter.getCurrent());
        assertTrue(b.monsters[0].hpCounter.getCurrent() < monsterHp);
    }

    @Test
    public void anItemFromTheBagIsUsedInBattle() throws Exception {
        newGame();
        BackpackPanel bag = (BackpackPanel) g.panels[0];
        bag.giveItem(201); // setup: a healing potion (+50)
        enter(3);
        BattleScreen b = touch(0);
        Actor hero = g.actors[0];
        hero.hpCounter.setCurrent(10); // setup
        // Two downs move the command from attack to the item entry, which leads to phase 3.
        emu.tap(-2);
        emu.tap(-2);
        emu.tap(-5);
        assertEquals(3, b.phase);
        // read before the monsters can act
        emu.press(-5);
        // 10 plus the potion's 50 gives 60.
        assertEquals(60, hero.hpCounter.getCurrent());
        emu.release(-5);
        // The one potion given in setup is used up.
        assertEquals(0, bag.getCountById(201));
        emu.waitFor("the next round", () -> b.turnCount == 1);
    }

    @Test
    public void aSuccessfulFlightEndsTheFightOnTheMapWithoutRewards() throws Exception {
        newGame();
        enter(3);
        BattleScreen b = touch(0);
        Actor hero = g.actors[0];
        alwaysDodge(hero); // setup: flight uses the dodge roll
        int exp = hero.expCounter.getCurrent();
        emu.tap(-1); // 攻击 wraps round to 逃跑
        assertEquals(3, b.commandIndex);
        act(b, -5);
        assertTrue(b.hasFled());
        assertFalse(b.won);
        emu.tap(-5);
        emu.waitForState(30);
        // The touched enemy is gone from the map after the flight.
        assertFalse(g.world.targetEnemy.isVisible());
        assertEquals(exp, hero.expCounter.getCurrent());
    }

    @Test
    public void winningGivesExperienceGoldAndTheQuestDrop() throws Exception {
        newGame();
        g.panels[3].accept(new Quest(3)); // setup: the kodo horn quest
        enter(3);
        BattleScreen b = touch(0);
        Actor hero = g.actors[0];
        hero.expCounter.setCurrent(0); // setup: no level-up in this fight
        BackpackPanel bag = (BackpackPanel) g.panels[0];
        int gold = bag.getMoney();
        int exp = 0;
        int money = 0;
        int count = 0;
        // Summing every live monster's score and gold gives the expected totals.
        for (Monster m : b.monsters) {
            if (m != null) {
                m.hpCounter.setCurrent(1); // setup: each falls to one blow
                exp += m.score;
                money += m.gold;
                count++;
            }
        }
        winByAttacking(b);
        // Experience started at 0, so it now equals the summed scores exactly.
        assertEquals(exp, hero.expCounter.getCurrent());
        assertEquals(gold + money, bag.getMoney());
        emu.tap(-5);
        emu.waitForState(30);
        // The drop is handed out only after battleResultPending clears on the map.
        emu.waitFor("the drop", () -> !(Boolean) Emulator.field(g, "battleResultPending"));
        // One quest item per defeated monster.
        assertEquals(count, bag.getCountById(301));
    }

    @Test
    public void enoughExperienceRaisesTheLevel() throws Exception {
        newGame();
        enter(3);
        BattleScreen b = touch(0);
        Actor hero = g.actors[0];
        int level = hero.getLevel();
        int exp = 0;
        for (Monster m : b.monsters) {
            if (m != null) {
                m.hpCounter.setCurrent(1); // setup
                exp += m.score;
            }
        }
        // setup: the reward reaches the threshold (max - 1) exactly
        hero.expCounter.setCurrent(hero.expCounter.getMax() - 1 - exp);
        // With max 100 and a reward of 30 the counter starts at 69 and the win brings it to 99,
        // the threshold.
        winByAttacking(b);
        assertEquals(level + 1, hero.getLevel());
        // a level-up refills HP
        assertEquals(hero.hpCounter.getMax() - 1, hero.hpCounter.getCurrent());
    }

    @Test
    public void aLostFightReturnsToTheMap() throws Exception {
        newGame();
        enter(3);
        BattleScreen b = touch(0);
        Actor hero = g.actors[0];
        neverDodge(hero); // setup
        hero.hpCounter.setCurrent(1); // setup: the first bite fells the party
        int exp = hero.expCounter.getCurrent();
        act(b, -5, -5);
        assertEquals(5, b.phase);
        assertFalse(b.won);
        assertFalse(b.hasFled());
        emu.tap(-5);
        emu.waitForState(30);
        assertEquals(exp, hero.expCounter.getCurrent());
        assertEquals(3, g.world.getMapId());
    }

    // ---------------------------------------------------------------- the turn rules

    @Test
    public void theStandingMembersActInOrderThenTheMonsters() throws Exception {
        newGame();
        emu.joinSecondMember();
        enter(9);
        BattleScreen b = touch(3); // three bosses: no blow of the round ends the fight
        assertEquals(0, b.activeIndex);
        act(b, -5, -5);
        // the second member, before any monster
        assertEquals(1, b.activeIndex);
        // -1 means no monster has acted yet in this round.
        assertEquals(-1, Emulator.field(b, "monsterIndex"));
        assertEquals(0, b.turnCount);
        act(b, -5, -5);
        // After both members the monsters act, and the turn returns to the first member.
        assertEquals(0, b.activeIndex);
        assertEquals(1, b.turnCount);
    }

    @Test
    public void aFallenMemberIsSkippedAndADeadMonsterIsNoTarget() throws Exception {
        newGame();
        emu.joinSecondMember();
        enter(9);
        g.actors[0].hpCounter.setCurrent(0); // setup: the hero is down
        BattleScreen b = touch(3); // the three Scarlet bosses
        // The fallen hero is skipped, so the second member opens the fight.
        assertEquals(1, b.activeIndex);
        b.monsters[0].hpCounter.setCurrent(1); // setup: the first blow kills it
        act(b, -5, -5);
        assertEquals(2, b.countLiveMonsters(b.monsters));
        assertEquals(1, b.activeIndex);
        assertEquals(1, b.turnCount);
        emu.tap(-5);
        int first = (Integer) Emulator.field(b, "target");
        emu.tap(-2);
        int second = (Integer) Emulator.field(b, "target");
        emu.tap(-2);
        // Target cycling skips the dead first monster: 1, then 2, then back to 1.
        assertEquals(1, first);
        assertEquals(2, second);
        assertEquals(1, Emulator.field(b, "target"));
    }

    @Test
    public void aGroupSkillCostsItsManaOnceAndAHealAimsAtTheParty() throws Exception {
        newGame();
        emu.joinSecondMember();
        enter(9);
        g.actors[0].hpCounter.setCurrent(0); // setup: the hero is down, the second member acts first
        BattleScreen b = touch(3);
        Actor archer = g.actors[1];
        int mp = archer.mpCounter.getCurrent();
        int[] hp = new int[3];
        for (int i = 0; i < 3; i++) {
            hp[i] = b.monsters[i].hpCounter.getCurrent();
        }
        // 技能, the first skill (multi-shot, range 3), on the first monster
        emu.tap(-2);
        // Three fires: the skill command, the first skill, then the first monster as target.
        act(b, -5, -5, -5);
        assertEquals(mp - SkillPanel.findSkill(24, archer.actions).getMpCost(), archer.mpCounter.getCurrent());
        for (int i = 0; i < 3; i++) {
            // Range 3 reaches all three monsters.
            assertTrue(b.monsters[i].hpCounter.getCurrent() < hp[i]);
        }
        // the heal (second skill) picks its target among the party
        emu.tap(-2);
        emu.tap(-5);
        emu.tap(-2);
        emu.tap(-5);
        // Target choice for the heal starts on the standing archer at index 1.
        assertEquals(2, b.phase);
        assertEquals(1, Emulator.field(b, "target"));
        assertEquals(17, ((Skill) Emulator.field(b, "skill")).getSkillId());
    }

    @Test
    public void withTooLittleManaTheSkillIsRefusedAndTheTurnKept() throws Exception {
        newGame();
        enter(3);
        BattleScreen b = touch(0);
        Actor hero = g.actors[0];
        hero.mpCounter.setCurrent(SkillPanel.findSkill(6, hero.actions).getMpCost() - 1); // setup
        emu.tap(-2);
        act(b, -5, -5, -5);
        // The refused skill returns to the command menu with the same member active, no round
        // spent and mana untouched.
        assertEquals(0, b.phase);
        assertEquals(0, b.activeIndex);
        assertEquals(0, b.turnCount);
        assertEquals(SkillPanel.findSkill(6, hero.actions).getMpCost() - 1, hero.mpCounter.getCurrent());
    }

    @Test
    public void aFailedFlightCostsTheTurnAndTheFightGoesOn() throws Exception {
        newGame();
        enter(3);
        BattleScreen b = touch(0);
        neverDodge(g.actors[0]); // setup: flight uses the dodge roll
        emu.tap(-1);
        act(b, -5);
        assertFalse(b.hasFled());
        assertTrue(b.isRunning());
        // The failed attempt still counts as a full round.
        assertEquals(1, b.turnCount);
    }

    @Test
    public void aBlowThatLastsNoRoundsLandsOnlyOnce() throws Exception {
        newGame();
        enter(12);
        BattleScreen b = touch(0); // Mograine alone
        b.monsters[0].actions.remove(0); // setup: only his heavy blow (skill 11, duration 0) is left
        Actor hero = g.actors[0];
        neverDodge(hero); // setup
        int hp = hero.hpCounter.getCurrent();
        act(b, -5, -5);
        // the blow is stored on its target for the rounds it lasts; none follow here
        assertTrue(hero.dotDamage > 0);
        assertEquals(1, b.turnCount);
        // The stored blow lands once only, so HP falls by exactly dotDamage.
        assertEquals(hp - hero.dotDamage, hero.hpCounter.getCurrent());
    }

    @Test
    public void onlyStandingMembersGainExperienceAndOneShortOfTheThresholdIsNoLevel() throws Exception {
        newGame();
        emu.joinSecondMember();
        enter(3);
        Actor archer = g.actors[1];
        archer.hpCounter.setCurrent(0); // setup: the second member is down
        BattleScreen b = touch(0);
        Actor hero = g.actors[0];
        int exp = 0;
        for (Monster m : b.monsters) {
            if (m != null) {
                m.hpCounter.setCurrent(1); // setup
                exp += m.score;
            }
        }
        int level = hero.getLevel();
        int need = hero.expCounter.getMax() - 1;
        // With max 100 and a reward of 30 the counter starts at 68 and ends at 98, one short of
        // 99, so no level.
        hero.expCounter.setCurrent(need - 1 - exp); // setup
        int archerExp = archer.expCounter.getCurrent();
        winByAttacking(b);
        assertEquals(level, hero.getLevel());
        assertEquals(need - 1, hero.expCounter.getCurrent());
        // The fallen archer gains nothing.
        assertEquals(archerExp, archer.expCounter.getCurrent());
    }

    @Test
    public void anAttackRangeWithNoSpreadRollsItsOneValue() {
        // Actor.updateAttack: the minimum is max - spread, and an attack spread of 0 leaves one value
        BoundedCounter attack = new BoundedCounter(0, 4, 0);
        attack.setMin(attack.getMax() - 0);
        // min = max - 0 = 4, so the only value rolled is 4.
        assertEquals(4, attack.randomize());
    }

    // ---------------------------------------------------------------- helpers

    private void newGame() throws Exception {
        emu = Emulator.newGame();
        g = emu.game;
    }

    /** Setup: the party enters the map (a first visit gives experience, maybe a level). */
    private void enter(int map) {
        emu.place(map, 1, 1);
    }

    /**
     * Puts the party two tiles right of the map's monster (the map is loaded anew, so the monster
     * stands on its spawn tile; setup: the monsters then stand still, with step 0), walks left
     * into it and waits for the command menu.
     */
    private BattleScreen touch(int enemy) {
        int[] spawn = ((int[][]) Emulator.field(g.world, "enemySpawns"))[enemy];
        emu.place(g.world.getMapId(), spawn[1], spawn[2] + 2);
        for (int i = 0; i < g.world.enemies.length; i++) {
            g.world.enemies[i].setMoveSpeed(0);
        }
        // The loading state 20 may last only briefly, so a separate thread samples the state until
        // it reaches 80 or 20 seconds pass.
        Thread watch = new Thread(() -> {
            long end = System.currentTimeMillis() + 20000;
            while (g.getState() != 80 && System.currentTimeMillis() < end) {
                sawLoading |= g.getState() == 20;
                Thread.onSpinWait();
            }
        });
        watch.start();
        // Walking left is held until the state leaves the map state 30.
        emu.press(-3);
        emu.waitFor("the encounter", () -> g.getState() != 30);
        emu.release(-3);
        try {
            // Joining before the asserts ensures the watch loop has ended.
            watch.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        emu.waitForState(80);
        emu.waitFor("the command menu", () -> g.battleScreen.phase == 0);
        return g.battleScreen;
    }

    /** Taps the keys, then waits for the next command menu or the result. */
    private void act(BattleScreen b, int... keys) {
        for (int key : keys) {
            emu.tap(key);
        }
        // Phase 0 is the next command menu, phase 5 the result.
        emu.waitFor("the next command", () -> b.phase == 0 || b.phase == 5);
    }

    private void winByAttacking(BattleScreen b) {
        // At most six rounds; a win is then required.
        for (int i = 0; i < 6 && b.phase != 5; i++) {
            act(b, -5, -5);
        }
        assertTrue(b.won);
    }

    /** Setup: the dodge (and flight) chance is never met. */
    private static void neverDodge(Actor p) {
        BoundedCounter chance = (BoundedCounter) Emulator.field(p, "dodgeChance");
        chance.setMin(-2);
        chance.setMax(-1);
    }

    /** Setup: the dodge (and flight) chance is always met. */
    private static void alwaysDodge(Actor p) {
        BoundedCounter chance = (BoundedCounter) Emulator.field(p, "dodgeChance");
        chance.setMax(300);
        chance.setMin(200);
    }
}
