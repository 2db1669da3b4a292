/*
 * Runs a turn-based fight between up to three party members and up to three monsters, from loading
 * the monsters to the victory, flight or defeat line. startBattle fills the monster slots and
 * calls nextTurn. nextTurn picks the next member who may still act, then each monster in slot
 * order, and then closes the round by ticking timed statuses. handleKey takes a member through
 * phases 0 to 3, and update animates phase 4 until unitAction or monsterAction reports done;
 * endAction then hands control back to nextTurn. Key handling, the per-frame update and paint all
 * read phase, target, skill and monsterIndex. In the six-slot loops, 0 to 2 are units and 3 to 5
 * are monsters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗画面 - 引擎的 battleScreen, 状态 80
 *
 * 每回合我方队员依次选指令(攻击/技能/物品/逃跑)并行动, 然后怪物依次行动。技能的动画与效果由
 * 技能面板(SkillPanel)执行, 普通攻击与闪避由 Actor.rollAttack/rollDodge 计算。
 */
public final class BattleScreen {

    /** 暴击或大范围技能后的短暂停顿 */
    static boolean paused = false;

    /** 震屏偏移 */
    static int shakeOffset = 0;

    /** 指令菜单 */
    private static final String[] COMMANDS = {"攻击", "技能", "物品", "逃跑"};

    /** 引擎 */
    GameEngine game;

    /** 我方队员(引擎的角色数组), 序号 0~2 */
    Actor[] units;

    /** 敌方怪物, 序号 3~5 */
    Monster[] monsters = new Monster[3];

    /** 本场的敌人编号 */
    private int[] enemyIds = {-1, -1, -1};

    /** 战斗背景 */
    private Image background = null;

    /** 技能面板 */
    private SkillPanel skills;

    /** 战斗进行中 */
    private boolean running = false;

    /** 胜利 */
    boolean won = false;

    /** 逃跑成功 */
    private boolean fled = false;

    /** 阶段: 0=选指令 1=选技能 2=选目标 3=选物品 4=行动中 5=结算 */
    int phase = 0;

    /** 当前队员; 在地图上为 HUD 选中的角色, 技能面板显示他的技能 */
    byte activeIndex = 0;

    /** 指令光标 */
    int commandIndex = 0;

    /** 执行中的行动: 5=攻击 6=技能 0=怪物出手 */
    int pendingAction = 0;

    /** 回合数, 各种状态按它计时 */
    int turnCount = 0;

    /** 本次行动打出了暴击(震屏) */
    boolean shaking = false;

    /** 本次行动已扣过 MP */
    boolean skillPaid = false;

    /** 本回合已行动的队员 */
    private boolean[] actionUsed = new boolean[3];

    /** 行动中的怪物, -1 为我方 */
    private int monsterIndex = -1;

    /** 目标序号(怪物或队员) */
    private int target = 0;

    /** 本次行动的技能, 普通攻击为 null */
    private Skill skill = null;

    /** 选中的背包格 */
    private int itemSlot = -1;

    /** 掉落数量与胜利所得 */
    private int rewardCount = 0;
    /**
     * Sum of every monster's score, set in win; each standing member receives the whole sum
     * through addExperience, not a share of it.
     */
    private int rewardExp = 0;
    /**
     * Sum of monster gold, added to the backpack once per victory and shown on the result line.
     */
    private int rewardGold = 0;

    /** 停顿计时 */
    private int pauseTicks = 0;

    /**
     * units is the engine's own actor array, not a copy, so changes to a unit here are changes to
     * the party; the panel in game.panels slot 4 is taken as the skill panel and given this
     * screen.
     */
    public BattleScreen(int[] enemyIds, boolean loadAll, GameEngine game) {
        // Built at the end of every load with a placeholder enemy, so nothing is loaded here; the
        // monsters come with startBattle. The skill panel reads the party and activeIndex from
        // here on the map too.
        this.game = game;
        units = game.actors;
        skills = (SkillPanel) game.panels[4];
        skills.accept(this);
        setEnemies(enemyIds);
    }

    /** 开战: 复位胜负与回合, 准备队员的战斗动画, 清掉上一场的状态 */
    public final void startFight(boolean fight) {
        // isRunning reports this flag; it stays true through the result phase until a confirm key
        // in phase 5 clears it.
        running = fight;
        won = false;
        fled = false;
        turnCount = 0;
        monsterIndex = -1;
        // The listed status flags and statBonus are cleared on every member, so a buff or stun
        // from the last fight does not start this one.
        for (int i = 0; i < units.length; i++) {
            actionUsed[i] = false;
            if (units[i] != null) {
                units[i].loadActionResource(ActionResource.pdExt);
                // Every member starts disabled; nextTurn enables only the one whose command menu
                // opens.
                units[i].enabled = false;
                units[i].guarded = false;
                units[i].stunned = false;
                units[i].hitStunned = false;
                units[i].dotActive = false;
                units[i].statusActive = false;
                units[i].buffed = false;
                units[i].statBonus = 0;
                units[i].startAnimation(units[i].animFrame);
            }
        }
    }

    /** 载入本场怪物与背景(加载线程中), 加载进度推到 30 */
    public final void startBattle(int[] enemyIds, boolean loadAll, Image background) {
        this.background = background;
        setEnemies(enemyIds);
        // Each slot is reset to null first, so a slot whose id is -1 holds no monster left from
        // the previous fight.
        for (int i = 0; i < monsters.length; i++) {
            monsters[i] = null;
            if (this.enemyIds[i] != -1) {
                monsters[i] = new Monster(this.enemyIds[i], loadAll);
                monsters[i].loadActionResource(ActionResource.mdExt);
                // A monster hidden on the map still fights; this also plays the appear effect.
                monsters[i].setVisible(true);
            }
            // One progress step per slot, three in all, before the loop below tops it up.
            GameEngine.advanceProgress();
        }
        // The loading screen leaves only at 30.
        while (GameEngine.progress < 30) {
            GameEngine.advanceProgress();
        }
        // Opens the first member's command menu; if every id was -1 no monster is alive, and
        // nextTurn declares a win straight away.
        nextTurn();
    }

    private void setEnemies(int[] ids) {
        // buildEnemyGroup hands a shared array that it refills later, with the count in its fourth
        // entry, so only the first three ids are copied.
        for (int i = 0; i < enemyIds.length; i++) {
            // For ids {7} this gives {7, -1, -1}; for a four-entry array the fourth entry is
            // ignored.
            enemyIds[i] = i < ids.length ? ids[i] : -1;
        }
    }

    public final boolean isRunning() {
        return running;
    }

    public final boolean hasFled() {
        return fled;
    }

    /** 掉落的任务物品数: 每只怪一个 */
    public final int getRewardCount() {
        return rewardCount;
    }

    /** 本场是否有这个敌人 */
    public final boolean isEnemy(int id) {
        // An id of -1 matches an empty slot, so isEnemy(-1) is true whenever fewer than three
        // monsters were set.
        for (int i = 0; i < enemyIds.length; i++) {
            if (enemyIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** 本场敌人是否正是 buildEnemyGroup 给出的这一组 */
    public final boolean isEnemyGroup(int[] ids) {
        for (int i = 0; i < enemyIds.length; i++) {
            // Pads ids with -1 the way setEnemies does, so {5, 6} equals a stored {5, 6, -1}, and
            // entries past the third are never compared.
            if (enemyIds[i] != (i < ids.length ? ids[i] : -1)) {
                return false;
            }
        }
        return true;
    }

    /** 按键(状态 80); 状态 40 打开技能面板时方向键也在这里选技能 */
    public final void handleKey(byte key, HudScreen hud, GameMap map) {
        // phase decides what the keys do; phase 4, the action animation, ignores every key, as
        // does any other unlisted phase.
        switch (phase) {
            case 0:
                // Keys -1 and -3 step back and -2 and -4 step forward; adding COMMANDS.length
                // before the modulo keeps the index non-negative, so from 0 the cursor moves back
                // to 3.
                if (key == -1 || key == -3) {
                    commandIndex = (commandIndex + COMMANDS.length - 1) % COMMANDS.length;
                } else if (key == -2 || key == -4) {
                    commandIndex = (commandIndex + 1) % COMMANDS.length;
                } else if (key == -5) {
                    chooseCommand();
                }
                return;
            case 1:
                // Keys reach the skill list only while the panel is active; chooseCommand
                // activates it and a confirm or cancel in chooseSkill switches it off.
                if (skills.isActive()) {
                    chooseSkill(key);
                }
                return;
            case 2:
                if (key == -1 || key == -3) {
                    // findUp skips fallen targets; in a three-slot list with the cursor on 0, one
                    // step back lands on 2 if that slot is standing.
                    target = findUp(targets(), target, -1);
                } else if (key == -2 || key == -4) {
                    target = findUp(targets(), target, 1);
                } else if (key == -5) {
                    startAction();
                } else if (key == -7) {
                    // Cancel returns to the command menu without using the turn; skill and
                    // pendingAction are overwritten by the next command.
                    phase = 0;
                }
                return;
            case 3:
                if (key == -1 || key == -3) {
                    nextItem(-1);
                } else if (key == -2 || key == -4) {
                    nextItem(1);
                } else if (key == -5) {
                    // 当前队员使用物品, 用掉一个
                    Item item = ((BackpackPanel) game.panels[0]).getItemAt(itemSlot);
                    // If useItem returns false, the phase stays 3 and the item stays in the bag,
                    // so the member can pick another item or cancel.
                    if (units[activeIndex].useItem(item, map)) {
                        ((BackpackPanel) game.panels[0]).removeItems(item.getItemId(), 1);
                        endAction();
                    }
                } else if (key == -7) {
                    phase = 0;
                }
                return;
            case 5:
                if (key == -5) {
                    // Only the confirm key leaves the result; the HUD is refreshed before running
                    // is cleared.
                    hud.refresh();
                    running = false;
                }
                return;
            default:
                return;
        }
    }

    private void chooseCommand() {
        // skill is cleared before every command, so a plain attack and targets() see no skill left
        // from an earlier choice.
        Actor unit = units[activeIndex];
        skill = null;
        switch (commandIndex) {
            case 0:
                pendingAction = 5;
                // A search from -1 tries slot 0 first, so the cursor opens on the first standing
                // monster.
                target = findUp(monsters, -1, 1);
                phase = 2;
                return;
            case 1:
                // A member without skills stays in phase 0, and the key does nothing.
                if (unit.actions != null && unit.actions.getCount() > 0) {
                    skills.setSkills(unit.actions);
                    skills.setActive(true);
                    phase = 1;
                }
                return;
            case 2:
                // Resetting to -1 makes nextItem start at slot 0; if the bag holds no item of type
                // 1, itemSlot stays -1 and the command menu stays open.
                itemSlot = -1;
                nextItem(1);
                if (itemSlot >= 0) {
                    phase = 3;
                }
                return;
            default:
                // 逃跑与闪避同一判定, 失败则这次行动作废
                if (unit.rollDodge(monsters[findUp(monsters, -1, 1)].levelCounter.getCurrent())) {
                    fled = true;
                    phase = 5;
                } else {
                    endAction();
                }
                return;
        }
    }

    /** 技能面板: 上下选技能, 左右翻页, 确认后选目标 */
    private void chooseSkill(byte key) {
        ChainList list = units[activeIndex].actions;
        switch (key) {
            case -1:
                skills.scrollUp(list.getCount());
                break;
            case -2:
                skills.scrollDown(list.getCount());
                break;
            case -3:
                skills.onLeft();
                break;
            case -4:
                skills.onRight();
                break;
            case -5:
                // The chosen skill becomes the unit's current one, which SkillPanel.applyDamage
                // compares against.
                list.setRandomIndex(skills.cursor);
                // skill must be set before targets() is called below, because a type 3 skill
                // switches the target list from monsters to units.
                skill = (Skill) list.findByKey(skills.cursor).value;
                pendingAction = 6;
                skills.setActive(false);
                target = findUp(targets(), -1, 1);
                phase = 2;
                return;
            case -7:
                skills.setActive(false);
                phase = 0;
                return;
            default:
                return;
        }
        // Reached only after a scroll or page key, so the message shows the text of the skill now
        // under the cursor.
        skills.showMessage(((Skill) list.findByKey(skills.cursor).value).getText());
    }

    /** 可选的目标: 辅助技能(类型 3)选队员, 其余选怪物 */
    private Sprite[] targets() {
        // The array returned decides which list the target cursor moves through and, in paint,
        // whether the arrow is drawn over a member or a monster.
        return skill != null && skill.getType() == 3 ? units : monsters;
    }

    /** 确认目标, 开始行动; MP 不够时回到指令菜单 */
    private void startAction() {
        if (skill != null) {
            skill.createEffect();
            // The effect plays the sequence of the skill's level.
            skills.setActionIndex(skill.getLevel());
            // On a refused skill the phase returns to 0 without endAction, so the member keeps the
            // turn and turnCount is unchanged.
            if (!skills.useSkill(skill, units[activeIndex])) {
                phase = 0;
                return;
            }
        }
        // Leaves the idle stance, which updateSlot plays only once, so the cast animation starts
        // fresh.
        units[activeIndex].startAnimation(units[activeIndex].animFrame);
        // In phase 4, update calls unitAction each frame, because monsterIndex is still -1 during
        // the party's half of the round.
        phase = 4;
    }

    /** 怪物出手: 有技能时随机用一个, 否则普通攻击; 目标为随机一名站着的队员 */
    private void startMonster(Monster monster) {
        pendingAction = 0;
        // The search starts one step past a random slot and takes the first standing member from
        // there, so fallen members are skipped.
        target = findUp(units, DataUtils.randomInt(0, units.length), 1);
        skill = null;
        // A monster with skills uses one every time, picked at random; only a monster with none
        // makes a plain attack.
        if (monster.actions != null && monster.actions.getCount() > 0) {
            skill = (Skill) monster.actions.pickRandom().value;
            skill.createEffect();
            skill.setEnabled(true);
            skills.setActionIndex(skill.getLevel());
            skills.finished = false;
            // casting stays true until monsterAction sees the skill finish.
            monster.casting = true;
        }
        phase = 4;
    }

    /** 每帧: 停顿计时, 待命动画, 行动中的动画与结算 */
    public final void update(long tick) {
        // SkillPanel runs the timer itself while it plays a skill.
        if (paused || phase != 4 || skill == null) {
            updateTurnTimer();
        }
        // While paused nothing animates, including the action in progress.
        if (paused) {
            return;
        }
        if (phase != 4) {
            // Outside phase 4 only idle animations run; when advanceFrame returns true for a
            // monster, its sequence is restarted, so the animation loops.
            skills.updateAll(tick, units);
            skills.updateSlot(tick, activeIndex);
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i] != null && monsters[i].advanceFrame(monsters[i].animIndex, tick, false, monsters[i].actionResource.sequences)) {
                    monsters[i].startAnimation(monsters[i].animIndex);
                }
            }
        } else if (monsterIndex < 0) {
            // monsterIndex -1 means a member is acting; otherwise the monster in that slot is.
            unitAction(tick);
        } else {
            monsterAction(tick);
        }
    }

    private void unitAction(long tick) {
        Actor unit = units[activeIndex];
        boolean done;
        if (skill == null) {
            // 普通攻击: 出手动作播完时结算
            done = skills.startCast(unit, tick, unit.actionResource.sequences, unit.moveFrame);
            // Damage is applied only on the frame startCast reports the attack sequence done, so
            // each attack lands once.
            if (done) {
                Monster monster = monsters[target];
                // The monster's armor plus statBonus goes into rollAttack; a result of 0 or less
                // leaves HP untouched.
                int damage = unit.rollAttack(monster.armor + monster.statBonus);
                if (damage > 0) {
                    monster.hpCounter.setCurrent(monster.hpCounter.getCurrent() - damage);
                }
                // This must follow the hit: the win check in nextTurn counts dead flags, and only
                // markMonsterDone sets them.
                markMonsterDone(monster);
                unit.startAnimation(unit.animFrame);
            }
        } else if (skill.getType() == 3) {
            // Support skills go to the member in units[target]; skills with range above 1 go
            // through the whole monsters array, and the others go to the chosen monster.
            done = skills.updateIndexedSkill(unit, units[target], tick, skill.getSkillId(), skill.effect);
        } else if (skill.getRange() > 1) {
            done = skills.updateGroupSkill(unit, monsters[target], tick, monsters, skill.effect, skill.getSkillId());
        } else {
            done = skills.updateIndexedAllySkill(unit, monsters[target], tick, skill.getSkillId(), skill.effect);
        }
        if (done) {
            endAction();
        }
    }

    private void monsterAction(long tick) {
        Monster monster = monsters[monsterIndex];
        Actor unit = units[target];
        boolean done;
        if (skill == null) {
            done = skills.startCast(monster, tick, monster.actionResource.sequences, monster.moveFrame);
            if (done) {
                if (!unit.rollDodge(monster.levelCounter.getCurrent())) {
                    // Worked example: a roll of 12 against armor 5 and statBonus 2 deals 5; a
                    // result of 0 or less does nothing.
                    int damage = monster.rollDamage() - unit.armor - unit.statBonus;
                    if (damage > 0) {
                        unit.hpCounter.setCurrent(unit.hpCounter.getCurrent() - damage);
                    }
                }
                monster.startAnimation(monster.animFrame);
            }
        } else if (skill.getType() == 3) {
            // A type 3 monster skill is cast on the monster itself, not on a member.
            done = skills.updateTargetSkill(monster, monster, tick, skill.getSkillId(), skill.effect);
        } else {
            done = skills.updatePlayerSkill(monster, unit, tick, skill.effect);
        }
        if (done) {
            monster.casting = false;
            endAction();
        }
    }

    /** 一次行动结束, 轮到下一位 */
    private void endAction() {
        // Only a member's action is recorded in actionUsed; monsters are tracked by monsterIndex,
        // which nextTurn moves past the monster that just acted.
        if (monsterIndex < 0) {
            units[activeIndex].enabled = false;
            markActionUsed(activeIndex);
        }
        // resetTurn must come before nextTurn, which may start the next action at once.
        resetTurn();
        nextTurn();
    }

    /** 下一位: 本回合未行动的队员, 然后怪物依次出手, 都行动过后进入新回合; 一方全倒时结算 */
    private void nextTurn() {
        // The win check comes first, so if both sides fall in the same action the fight counts as
        // won.
        if (countLiveMonsters(monsters) == 0) {
            win();
            return;
        }
        // With no standing member, phase 5 with won and fled both false shows the defeat line.
        if (findUp(units, -1, 1) < 0) {
            phase = 5;
            return;
        }
        // Members are considered only before any monster has moved this round; once monsterIndex
        // is 0 or more, the party waits for the next round.
        if (monsterIndex < 0) {
            for (int i = 0; i < units.length; i++) {
                if (canAct(units[i]) && !actionUsed[i]) {
                    activeIndex = (byte) i;
                    units[i].enabled = true;
                    units[i].idlePending = true;
                    commandIndex = 0;
                    phase = 0;
                    return;
                }
            }
        }
        // The pre-increment moves on from -1 or from the monster that just acted; stunned or
        // fallen monsters are passed over.
        while (++monsterIndex < monsters.length) {
            if (canAct(monsters[monsterIndex])) {
                startMonster(monsters[monsterIndex]);
                return;
            }
        }
        // 新回合: 按回合数结算 SkillPanel 记下的状态
        turnCount++;
        monsterIndex = -1;
        // actionUsed is cleared even for empty member slots, before the null check.
        for (int i = 0; i < 6; i++) {
            Sprite s = i < 3 ? units[i] : monsters[i - 3];
            if (i < 3) {
                actionUsed[i] = false;
            }
            if (s == null) {
                continue;
            }
            // Guard, buff and status end once the rounds since they began reach their duration: a
            // guard from round 2 lasting 3 ends when turnCount reaches 5.
            if (s.guarded && turnCount - s.guardTurn >= s.guardDuration) {
                s.guarded = false;
            }
            if (s.buffed && turnCount - s.buffTurn >= s.buffDuration) {
                s.buffed = false;
                s.statBonus = 0;
            }
            if (s.statusActive && turnCount - s.statusStartTurn >= s.statusTurns) {
                s.statusActive = false;
            }
            // Unlike the checks above, this one uses <=, and once false it stays false: a
            // damage-over-time started at 1 with dotTurns 2 deals damage when the new turnCount is
            // 2 and 3, and ends at 4.
            s.dotActive = s.dotActive && turnCount - s.dotStartTurn <= s.dotTurns;
            if (s.dotActive) {
                // A member's HP may reach its minimum here; the recursive call then counts that
                // member as fallen.
                s.hpCounter.setCurrent(s.hpCounter.getCurrent() - s.dotDamage);
            }
            // cooldown drops once per round and the stun ends when it goes below 0: a cooldown of
            // 0 ends it this round, and a cooldown of 2 ends it on the third round.
            if ((s.stunned || s.hitStunned) && --s.cooldown < 0) {
                s.stunned = false;
                s.hitStunned = false;
                s.selected = false;
                s.startAnimation(s.animFrame);
            }
            if (i >= 3) {
                // Damage-over-time can kill a monster, so its dead flag is updated before the
                // recursive call checks for a win.
                markMonsterDone((Monster) s);
            }
        }
        // With actionUsed cleared and monsterIndex back at -1, the search starts again from the
        // first member.
        nextTurn();
    }

    /** 胜利: 经验给站着的队员(升级在 addExperience 里), 金钱进背包 */
    private void win() {
        // Every filled slot adds to rewardCount, one per monster, since all of them are dead by
        // now.
        won = true;
        rewardCount = 0;
        rewardExp = 0;
        rewardGold = 0;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null) {
                rewardCount++;
                rewardExp += monsters[i].score;
                rewardGold += monsters[i].gold;
            }
        }
        // A member who has fallen, is hidden or is null gets nothing; each standing member gets
        // the full rewardExp.
        for (int i = 0; i < units.length; i++) {
            if (isUp(units[i])) {
                units[i].addExperience(rewardExp);
            }
        }
        ((BackpackPanel) game.panels[0]).addGold(rewardGold);
        phase = 5;
    }

    /** 一次行动前后: 复位扣 MP、暴击与出手的标记 */
    final void resetTurn() {
        // Clears the per-action marks on all six fighters, along with the MP-paid and shake flags,
        // so one action's marks do not carry into the next.
        skillPaid = false;
        shaking = false;
        shakeOffset = 0;
        for (int i = 0; i < 6; i++) {
            Sprite s = i < 3 ? units[i] : monsters[i - 3];
            if (s != null) {
                s.acted = false;
                s.criticalHit = false;
            }
        }
    }

    /** 停顿几帧后恢复; 暴击时每帧左右震屏 */
    final void updateTurnTimer() {
        // A pause lasts 8 calls of this method; pauseTicks is reset so the next pause also counts
        // from zero.
        if (paused && ++pauseTicks >= 8) {
            paused = false;
            pauseTicks = 0;
        }
        if (shaking) {
            // Flipping the sign each call swings the scene between two offsets, for example 3, -3,
            // 3; paint adds the offset to the background and every sprite.
            shakeOffset = -shakeOffset;
        }
    }

    final void markActionUsed(int index) {
        actionUsed[index] = true;
    }

    /** 还活着的怪物数 */
    final int countLiveMonsters(Monster[] list) {
        // Counts by the dead flag rather than by HP, so a monster whose HP has hit bottom still
        // counts until markMonsterDone has run on it.
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && !list[i].dead) {
                count++;
            }
        }
        return count;
    }

    /** 怪物生命到底时死亡并消失 */
    static void markMonsterDone(Monster monster) {
        // The dead check means only the first call after HP hits bottom hides the monster; later
        // calls do nothing.
        if (!monster.dead && monster.hpCounter.getCurrent() <= monster.hpCounter.getMin()) {
            monster.dead = true;
            monster.setVisible(false);
        }
    }

    /** 怪物的群体技能: 对每个站着的队员判定 */
    final boolean applyMonsterGroupSkill(Monster monster, Skill skill) {
        // Each standing member gets a separate dodge roll; the result is true if the skill took
        // effect on at least one.
        boolean used = false;
        for (int i = 0; i < units.length; i++) {
            if (isUp(units[i]) && applyMonsterSkillToPlayer(monster, skill, units[i])) {
                used = true;
            }
        }
        return used;
    }

    /** 怪物的技能打到队员: 队员闪避失败时生效 */
    final boolean applyMonsterSkillToPlayer(Monster monster, Skill skill, Actor unit) {
        // && short-circuits, so a dodged skill never reaches applyEffect; an applyEffect result of
        // -1 counts as not applied.
        return !unit.rollDodge(monster.levelCounter.getCurrent()) && skill.applyEffect(monster, unit, skills) != -1;
    }

    final boolean applyPlayerSkill(Actor unit, Skill skill, Actor other) {
        // Same -1 rule as the other apply methods, with no dodge roll.
        return skill.applyEffect(unit, other, skills) != -1;
    }

    final boolean applyMonsterSkill(Monster monster, Skill skill, Monster other) {
        return skill.applyEffect(monster, other, skills) != -1;
    }

    final boolean applyPlayerSkillToMonster(Actor unit, Skill skill, Monster monster) {
        return skill.applyEffect(unit, monster, skills) != -1;
    }

    /** 群体技能打到每只活着的怪物 */
    final boolean applyGroupSkill(Actor unit, Skill skill, Monster[] targets) {
        boolean used = false;
        // There is no dodge roll here; each standing monster is hit and then checked for death at
        // once, and |= still evaluates every target after one succeeds.
        for (int i = 0; i < targets.length; i++) {
            if (isUp(targets[i])) {
                used |= applyPlayerSkillToMonster(unit, skill, targets[i]);
                markMonsterDone(targets[i]);
            }
        }
        return used;
    }

    private static boolean isUp(Sprite s) {
        // Standing means present, visible and with HP above its minimum; markMonsterDone hides a
        // monster when it dies.
        return s != null && s.isVisible() && s.hpCounter.getCurrent() > s.hpCounter.getMin();
    }

    private static boolean canAct(Sprite s) {
        // Stunned fighters still count as standing for targets and the defeat check, but they lose
        // their turn.
        return isUp(s) && !s.stunned && !s.hitStunned;
    }

    /** 从 from 起按 step 方向找下一个站着的, 没有时为 -1 */
    private static int findUp(Sprite[] list, int from, int step) {
        // Each slot is tried once, starting one step past from and ending on from itself, so a
        // lone standing from is returned.
        for (int i = 1; i <= list.length; i++) {
            // The double modulo keeps k in range for negative sums: from 0 with step -1 and length
            // 3 gives ((-1 % 3) + 3) % 3 = 2.
            int k = ((from + i * step) % list.length + list.length) % list.length;
            if (isUp(list[k])) {
                return k;
            }
        }
        return -1;
    }

    /** 背包里下一件战斗中能用的物品(类型 1), 没有时 itemSlot 为 -1 */
    private void nextItem(int step) {
        BackpackPanel bag = (BackpackPanel) game.panels[0];
        int count = bag.getItemCount();
        // An empty bag skips the loop and leaves itemSlot at -1; otherwise the scan wraps like
        // findUp, starting one past the current slot.
        for (int i = 1; i <= count; i++) {
            int slot = ((itemSlot + i * step) % count + count) % count;
            if (bag.getItemAt(slot).isType(1)) {
                itemSlot = slot;
                return;
            }
        }
        itemSlot = -1;
    }

    /** 队员在右, 怪物在左 */
    private static int posX(int i) {
        return i < 3 ? 230 : 50;
    }

    private static int posY(int i) {
        // Rows at y 30, 80 and 130 for slots 0 and 3, 1 and 4, and 2 and 5.
        return 30 + i % 3 * 50;
    }

    /** 背景、怪物与队员的动画、技能特效、生命魔法与指令菜单 */
    public final void paint(Graphics g) {
        g.setColor(0);
        // The whole screen is cleared first; the background is drawn shifted by shakeOffset, like
        // the sprites.
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        if (background != null) {
            g.drawImage(background, shakeOffset, 0, 0);
        }
        g.setFont(UiFonts.font);
        // Only monsters get an HP number above them, and drawEffect runs even for sprites that are
        // hidden.
        for (int i = 0; i < 6; i++) {
            Sprite s = i < 3 ? units[i] : monsters[i - 3];
            if (s != null) {
                int x = posX(i) + shakeOffset;
                if (s.isVisible()) {
                    s.drawFrame(g, x, posY(i), s.actionResource.regions, s.actionResource.frames, s.actionResource.sequences, s.actionResource.images);
                    if (i >= 3) {
                        TextPanel.drawOutlinedString(g, String.valueOf(s.hpCounter.getCurrent()), x, posY(i) - 14, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                s.drawEffect(g, x, posY(i), 0);
            }
        }
        if (phase == 4 && skill != null && skills.attacking) {
            // 特效画在目标上; 辅助技能的目标是自己一方
            int i = (monsterIndex < 0) == (skill.getType() == 3) ? target : 3 + (monsterIndex < 0 ? target : monsterIndex);
            skills.drawSkillFrame(g, posX(i), posY(i), skill.effect.images, skill.effect);
        }
        g.setColor(0);
        // A bar across the bottom 48 pixels, with one 70-pixel column per member starting at x
        // 110.
        g.fillRect(0, 192, 320, 48);
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].isVisible()) {
                // The first colour marks the active member, but only during the party's half of
                // the round.
                g.setColor(i == activeIndex && monsterIndex < 0 ? 16766720 : 16777215);
                g.drawString(units[i].getName(), 110 + i * 70, 194, Graphics.TOP | Graphics.LEFT);
                // The maximum shown is getMax() - 1, so a counter whose max is 101 shows /100.
                g.drawString("HP " + units[i].hpCounter.getCurrent() + "/" + (units[i].hpCounter.getMax() - 1), 110 + i * 70, 208, Graphics.TOP | Graphics.LEFT);
                g.drawString("MP " + units[i].mpCounter.getCurrent() + "/" + (units[i].mpCounter.getMax() - 1), 110 + i * 70, 222, Graphics.TOP | Graphics.LEFT);
            }
        }
        switch (phase) {
            case 0:
                for (int i = 0; i < COMMANDS.length; i++) {
                    g.setColor(i == commandIndex ? 16766720 : 16777215);
                    // Two columns of two: i % 2 picks the column and i / 2 the row, putting 攻击 and
                    // 技能 on the first row and 物品 and 逃跑 on the second.
                    g.drawString(COMMANDS[i], 10 + i % 2 * 48, 198 + i / 2 * 20, Graphics.TOP | Graphics.LEFT);
                }
                return;
            case 1:
                skills.paintSkills(g, units[activeIndex].actions);
                return;
            case 2: {
                // 目标上方的箭头
                int i = targets() == monsters ? 3 + target : target;
                g.setColor(16766720);
                // A downward triangle 12 pixels wide, its tip 4 pixels above the slot's y.
                g.fillTriangle(posX(i), posY(i) - 12, posX(i) + 12, posY(i) - 12, posX(i) + 6, posY(i) - 4);
                return;
            }
            case 3: {
                // chooseCommand enters phase 3 only when itemSlot is 0 or more, so getItemAt is
                // given a real slot.
                Item item = ((BackpackPanel) game.panels[0]).getItemAt(itemSlot);
                g.setColor(16777215);
                g.drawString(item.getLabel(), 10, 198, Graphics.TOP | Graphics.LEFT);
                g.drawString("x" + item.getCount(), 10, 218, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 5:
                // won is checked before fled; with neither set, the line reports the lost fight.
                TextPanel.drawOutlinedString(g, won ? "胜利 经验+" + rewardExp + " 金钱+" + rewardGold : (fled ? "逃跑成功" : "战斗失败"), 160, 170, 16766720, 0, Graphics.HCENTER | Graphics.TOP);
                return;
            default:
                return;
        }
    }
}
