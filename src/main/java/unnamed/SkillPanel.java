/*
 * Drives a battle skill panel and the skill animations and effects behind it. paintSkills draws
 * the panel with four skill icons per page, a focus image at (posX, posY) that marks cursor, a
 * scrolling description box, and animated page arrows; scrollUp, scrollDown, onLeft and onRight
 * move cursor and the page together. useSkill arms a skill, and one of the update methods is then
 * called once per tick: startCast plays the caster's wind-up, advanceFrame steps the effect
 * sequence on even ticks, the effect is applied when frameIndex reaches 1, and the skill is
 * disabled when the sequence ends. The apply methods deduct MP and change HP and the status, guard
 * and buff fields of the sprites involved. Every update method shares currentAction, frameIndex,
 * finished and attacking.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Skill panel for battle: shows the active unit's skills four to a page with a focus cursor, and
 * runs skill animations and their effects on sprites. battle must be set through accept
 * before any method that reads it.
 */
public final class SkillPanel extends NumericScreen
{
  /**
   * Set by advanceFrame when the effect sequence runs out. While it is true the update methods
   * skip their work. useSkill clears it, and updatePlayerSkill also clears it on entry.
   */
  public boolean finished = false;
  /**
   * Row of ActionResource.sequences being played, chosen by setActionIndex. advanceFrame only
   * moves when the caller's action equals this value.
   */
  private int currentAction;
  /**
   * Step within sequences[currentAction]; setActionIndex and advanceFrame rewind it to 0.
   */
  private int frameIndex;
  /**
   * True from the first frame a caster has acted until its skill ends. It is passed to every
   * sprite's advanceFrame call.
   */
  public boolean attacking = false;
  /**
   * Top-left of the focus image. resetPosition puts it at the first slot, (112, 60 + scrollBase),
   * and each slot lower adds focusImage height + 1.
   */
  public int posX;
  public int posY;
  private Image panelImage;
  private Image focusImage;
  /**
   * Set only through setActive. paintSkills draws nothing while it is false.
   */
  private boolean visible = false;
  /**
   * Index 0 holds the mirrored frames drawn as the next-page arrow and index 1 the unmirrored
   * frames drawn as the previous-page arrow. It stays null if an image fails to load before the
   * array is built, and getPage and paintSkills test for that.
   */
  private SpriteSheet[] turnPages = null;
  /**
   * The previous-page arrow is drawn only while this is true and pageIndex is above 0. turnBack
   * clears it on reaching page 0, and setSkills clears it.
   */
  private boolean pageFlipping;
  private boolean hasNextPage;
  /**
   * Zero-based page of four skills. The first skill on page p has index p * 4, written p << 2 in
   * the code.
   */
  private byte pageIndex;
  private int nextArrowX = 99;
  private int arrowY = 180;
  private int prevArrowX = 99;
  public boolean refreshed;
  public int cursor = 0;
  private BattleScreen battle;
  /**
   * Vertical offset shared by all panels. It is added to the first slot's y and to the upper limit
   * that scrollUp tests.
   */
  public static byte scrollBase = 5;
  private ScrollText dialog;

  /**
   * loadImages must run first because the text box layout is measured from panelImage. The box
   * width is panel width - Skill.charWidth - 10, and the box is centred on x = 160. For example, a
   * 150 px panel with charWidth 20 gives width 120 and left edge 100. The box top is 154 and its
   * height is panel height - 155.
   */
  public SkillPanel()
  {
    loadImages();
    this.posX = 112;
    this.posY = (60 + scrollBase);
    this.dialog = ScrollText.create();
    this.dialog.configureLayout(160 - (this.panelImage.getWidth() - Skill.charWidth - 10) / 2, 154, this.panelImage.getWidth() - Skill.charWidth - 10, this.panelImage.getHeight() - 155, 1, 16766720, 16711680, 0, UiFonts.font, false, false);
  }

  /**
   * Returns true once all three images and both arrow sheets are built, and false on an
   * IOException. Fields assigned before the failing load keep their values.
   */
  private boolean loadImages()
  {
    try
    {
      this.panelImage = Image.createImage("/ResSkillManage/skillmanage.png");
      this.focusImage = Image.createImage("/ResSkillManage/skillfocus.png");
      this.turnPages = new SpriteSheet[2];
      this.turnPages[0] = new SpriteSheet(Image.createImage("/ResSkillManage/TurnOverSkillPage.png"), 4, 1, 0);
      // mirror every frame of the first arrow horizontally
      for (int i = 0; i < this.turnPages[0].getFrames().length; i++)
      {
        Image[] images = this.turnPages[0].getFrames();
        Image image = this.turnPages[0].getFrames()[i];
        // Each frame is rebuilt from its ARGB pixels with every row reversed, so that arrow points
        // the other way.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++)
        {
          // rowEnd is one past the last pixel of row y. Pixel x swaps with rowEnd - 1 - x, and
          // only the first half of the row is walked so no pair is swapped back. With width 5 the
          // pairs are 0↔4 and 1↔3, and the middle pixel stays put.
          int rowEnd = (y + 1) * width;
          for (int x = 0; x < width / 2; x++)
          {
            int temp = pixels[(y * width + x)];
            pixels[(y * width + x)] = pixels[(rowEnd - 1 - x)];
            pixels[(rowEnd - 1 - x)] = temp;
          }
        }
        // Passing true for processAlpha keeps the arrow's transparent pixels transparent.
        images[i] = Image.createRGBImage(pixels, width, height, true);
      }
      // Loads the same strip again, without mirroring, for the previous-page arrow.
      this.turnPages[1] = new SpriteSheet(Image.createImage("/ResSkillManage/TurnOverSkillPage.png"), 4, 1, 0);
      return true;
    }
    catch (IOException e)
    {
    }
    return false;
  }

  /**
   * Works only on even ticks, while not finished, and when action matches currentAction. The
   * increment sits inside the short-circuit test, so frameIndex does not move on other calls. With
   * a 4-step sequence, frameIndex goes 1, 2, 3, and then reaches 4 on the fourth qualifying tick;
   * at that point finished is set, the frame rewinds to 0 and the method returns true. With a
   * 1-step sequence it ends on the first even tick, and frame 1 is never seen.
   */
  private boolean advanceFrame(int action, long tick, ActionResource resource)
  {
    if ((tick % 2L == 0L) && (!this.finished) && (this.currentAction == action) && 
      (++this.frameIndex >= resource.sequences[this.currentAction].length))
    {
      this.finished = true;
      this.frameIndex = 0;
      return true;
    }

    return false;
  }

  /**
   * Draws every part of the current frame from entry 2 onward; entries 0 and 1 are not parts.
   * Each part is offset by (-20, +30) from x and y.
   */
  public final boolean drawSkillFrame(Graphics graphics, int x, int y, Image[] images, ActionResource resource)
  {
    // The frame id is sequences[currentAction][frameIndex][0]. Each part gives a region index, a
    // transform and x/y offsets, and each region gives an image index and the source x, y, width
    // and height passed to drawRegion.
    for (int part = 2; part < resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]].length; part++)
    {
      graphics.drawRegion(images[resource.regions[resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][0]][0]], resource.regions[resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][0]][1], resource.regions[resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][0]][2], resource.regions[resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][0]][3], resource.regions[resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][0]][4], resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][1], x - 20 + resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][2], y + 30 + resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][3], Graphics.TOP | Graphics.LEFT);

      // For resources whose version is 61 or 71, each part is drawn a second time 120 pixels lower
      // (y + 150 instead of y + 30).
      if ((resource.version == 61) || (resource.version == 71))
      {
        graphics.drawRegion(images[resource.regions[resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][0]][0]], resource.regions[resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][0]][1], resource.regions[resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][0]][2], resource.regions[resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][0]][3], resource.regions[resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][0]][4], resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][1], x - 20 + resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][2], y + 150 + resource.frames[resource.sequences[this.currentAction][this.frameIndex][0]][part][3], Graphics.TOP | Graphics.LEFT);
      }

    }

    return true;
  }

  /**
   * A negative index keeps the current action but still rewinds the frame to 0. Always returns
   * true.
   */
  public final boolean setActionIndex(int index)
  {
    this.frameIndex = 0;
    if (index >= 0)
      this.currentAction = index;

    return true;
  }

  /**
   * The cost is checked against mpCounter and life against hpCounter. Returns the damage
   * dealt, 0 when the target is guarded, or -1 when the user can neither act nor trigger the follow-up below.
   */
  final int applyDamage(Sprite user, Sprite target, Skill skill)
  {
    // The user needs current HP at or above its minimum and enough MP. The damage is rolled before
    // the guard check, so the roll happens even when the hit is later zeroed.
    if ((user.hpCounter.getCurrent() >= user.hpCounter.getMin()) && (user.mpCounter.getCurrent() >= skill.getMpCost()))
    {
      int damage = skill.rollDamage(user.critChance, user);
      if (!target.guarded)
      {
        // A target with id 10017 is only hit while under status skill 75, and only by the
        // user's current skill. Otherwise the damage is 0.
        if (target.getId() == 10017)
        {
          if ((target.statusActive) && (target.statusSkillId == 75) && (((Skill)user.actions.findByKey(user.actions.getRandomIndex()).value).getSkillId() == skill.getSkillId()) && (!target.active) && (this.battle.pendingAction != 7))
          {
            target.hpCounter.setCurrent(target.hpCounter.getCurrent() - damage);
            target.dotStartTurn = this.battle.turnCount;
            target.dotActive = true;
            target.dotSkillId = skill.skillId;
            target.dotDamage = damage;
            target.dotTurns = skill.duration;
            return damage;
          }

          damage = 0;
        }
        else if ((((Skill)user.actions.findByKey(user.actions.getRandomIndex()).value).getSkillId() == skill.getSkillId()) && (!target.active) && (this.battle.pendingAction != 7)) {
          // When sortOrder is 1, the cost is paid only under the live-monster conditions below.
          // The hit is still recorded on the target either way.
          if (user.sortOrder == 1)
          {
            // With one live monster, the cost is paid if the target has no damage over time, or if
            // its damage over time started on an earlier turn and pendingAction is not 5. With
            // several live monsters, the cost is paid if the target has no damage over time, or if
            // the user, cast to Monster, has hasExtra.
            if ((this.battle.countLiveMonsters(this.battle.monsters) == 1) && ((!target.dotActive) || ((target.dotStartTurn != this.battle.turnCount) && (this.battle.pendingAction != 5))))
            {
              user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
              target.dotStartTurn = this.battle.turnCount;
            }
            else if ((this.battle.countLiveMonsters(this.battle.monsters) > 1) && ((!target.dotActive) || ((target.dotActive) && (((Monster)user).hasExtra))))
            {
              user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
              target.dotStartTurn = this.battle.turnCount;
            }
          }
          else
          {
            user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
            target.dotStartTurn = this.battle.turnCount;
          }
          target.dotActive = true;
          target.dotSkillId = skill.skillId;
          target.dotDamage = damage;
          target.dotTurns = skill.duration;
          target.hpCounter.setCurrent(target.hpCounter.getCurrent() - damage);
          if (target.hpCounter.getCurrent() <= target.hpCounter.getMin()) {
            target.hpCounter.setCurrent(target.hpCounter.getMin());
          }
          return damage;
        }
        else {
          // The entry at getRandomIndex is another skill, the target is active, or pendingAction
          // is 7. No new hit is applied: the stored dotDamage is returned and the target's HP is
          // left unchanged.
          damage = target.dotDamage;
        }
      }
      else
      {
        // A guarded target takes nothing, but the caster still pays the cost.
        damage = 0;
        user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
      }
      return damage;
    }
    // Once the user can no longer pay, a target still under this skill's damage over time takes its stored
    // hit again, clamped at the minimum.
    if ((target.dotActive) && (target.dotSkillId == skill.skillId) && (user.hpCounter.getCurrent() > user.hpCounter.getMin()) && (user.mpCounter.getCurrent() < skill.getMpCost()))
    {
      target.hpCounter.setCurrent(target.hpCounter.getCurrent() - target.dotDamage);
      if (target.hpCounter.getCurrent() <= target.hpCounter.getMin()) {
        target.hpCounter.setCurrent(target.hpCounter.getMin());
      }
      return target.dotDamage;
    }
    // Returned when the user cannot pay and there is no matching damage over time to repeat.
    return -1;
  }

  /**
   * The cost is paid before the target is checked. A guarded target, or one already under a
   * status, keeps its state, so the payment buys nothing. Always returns -1.
   */
  final int applyStatus(Sprite user, Sprite target, Skill skill) {
    if ((user.hpCounter.getCurrent() >= user.hpCounter.getMin()) && (user.mpCounter.getCurrent() >= skill.getMpCost()))
    {
      user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
      if ((!target.guarded) && (!target.statusActive))
      {
        target.statusStartTurn = this.battle.turnCount;
        target.statusActive = true;
        target.statusSkillId = skill.skillId;
        target.statusTurns = skill.duration;
      }
    }
    return -1;
  }

  /**
   * Unlike applyDamage, the user needs HP strictly above its minimum. Returns 0 once the cost is
   * paid, whether or not a guard blocked the stun, and -1 otherwise. A stunned target gets
   * cooldown = skill.duration, selected = true and the skill's hitFrame animation.
   */
  static int applyStunEffect(Sprite user, Sprite target, Skill skill) { if ((user.hpCounter.getCurrent() > user.hpCounter.getMin()) && (user.mpCounter.getCurrent() >= skill.getMpCost()))
    {
      user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
      if (!target.guarded)
      {
        target.stunned = true;
        target.cooldown = skill.duration;
        target.selected = true;
        target.startAnimation(skill.hitFrame);
      }
      return 0;
    }
    return -1;
  }

  /**
   * Returns the damage dealt, 0 when the target is shielded as the comment below describes, or -1
   * when the user cannot pay. The cost is taken before the roll.
   */
  static int applyHitDamage(Sprite user, Sprite target, Skill skill)
  {
    if ((user.hpCounter.getCurrent() > user.hpCounter.getMin()) && (user.mpCounter.getCurrent() >= skill.getMpCost()))
    {
      user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
      int damage = skill.rollDamage(user.critChance, user);
      // Targets under a status skill, or with status skill 75, take no damage and are not stunned.
      if ((!target.guarded) && (!target.statusActive) && (target.statusSkillId != 75))
      {
        target.hpCounter.setCurrent(target.hpCounter.getCurrent() - damage);
        if (target.hpCounter.getCurrent() <= target.hpCounter.getMin()) {
          target.hpCounter.setCurrent(target.hpCounter.getMin());
        }
        target.hitStunned = true;
        target.cooldown = skill.duration;
        target.selected = true;
        System.out.println("skillDate.m_InSpriteActionSArrayIndex==" + skill.hitFrame);
        target.startAnimation(skill.hitFrame);
      }
      else
      {
        damage = 0;
      }if (skill.getSkillId() == 3)
        user.hidden = true;
      return damage;
    }
    return -1;
  }

  /**
   * Arms the skill without paying its cost; the cost is paid later by an apply method. Returns
   * false for a null skill or too little MP, and true otherwise.
   */
  public final boolean useSkill(Skill skill, Actor player)
  {
    // at command index 3 with pending action 6 the cost check is skipped
    if ((skill == null) || !((this.battle.commandIndex == 3) && (this.battle.pendingAction == 6)))
    {
      // A null skill always reaches this test, because the first test lets it through, so it
      // returns false here.
      if ((skill == null) || (player.mpCounter.getCurrent() < skill.getMpCost()))
        return false;
    }
    // Both case groups rewind the frame and select the action row given by skill.level. Any other
    // id keeps the current row.
    switch (skill.skillId)
    {
      case 6:
      case 13:
      case 17:
      case 22:
      case 23:
      case 24:
      case 34:
      case 35:
      case 37:
      case 45:
      case 73:
      case 74:
      case 75:
      case 76:
        player.idlePending = false;
        this.attacking = false;
        setActionIndex(skill.level);
        break;
      case 8:
        player.idlePending = false;
        this.attacking = false;
        setActionIndex(skill.level);
        break;
      default:
        break;
    }
    // Each update method runs only while its skill is enabled, and disables the skill when the
    // sequence ends.
    skill.setEnabled(true);
    if (this.battle.pendingAction != 7)
    {
      if ((player.dotActive) && (player.canReact))
        player.setAction(player.moveFrame);
      else if ((player.dotActive) && (!player.canReact))
        player.needsRedraw = true;
    }
    // Clearing finished is what lets the update methods start on the next tick.
    this.finished = false;
    this.battle.resetTurn();
    return true;
  }

  /**
   * Whatever finished holds on entry, it is cleared, so this method never waits on a previous
   * skill. The cast result and the effect step are exclusive within one call: the effect starts on
   * the tick after the wind-up completes. Returns true only on the tick the effect sequence ends.
   */
  public final boolean updatePlayerSkill(Monster monster, Actor player, long tick, ActionResource effect) {
    if (this.finished)
      this.finished = false;

    if ((monster.casting) && (((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).isEnabled()) && 
      (!this.finished))
    {
      if (startCast(monster, tick, monster.actionResource.sequences, monster.moveFrame)) {
        monster.startAnimation(monster.animFrame);
        monster.needsRedraw = true;
      }
      else if (monster.acted) {
        this.attacking = true;
        if (advanceFrame(((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).level, tick, effect)) {
          ((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).setEnabled(false);
          this.attacking = false;
          return true;
        }
        // advanceFrame increments only on even ticks, so frameIndex equals 1 on an even tick
        // exactly once per cast. The skill is therefore applied once: to the group when its range
        // is above 1, and to player otherwise. Type 3 skills are not marked used.
        if ((this.frameIndex == 1) && (tick % 2L == 0L))
        {
          if ((((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).getRange() > 1) && (this.battle.applyMonsterGroupSkill(monster, (Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value)))
          {
            if (((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).getType() != 3)
              this.battle.markActionUsed(this.battle.activeIndex);
          }
          else if ((((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).getRange() <= 1) && (this.battle.applyMonsterSkillToPlayer(monster, (Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value, player))
            && (((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).getType() != 3))
          {
            this.battle.markActionUsed(this.battle.activeIndex);
          }
          if (monster.criticalHit) {
            this.battle.shaking = true;
          }
        }
        // Watches the last two frames of the effect sequence, on ticks divisible by 3, for a
        // critical hit.
        checkTimedHit(monster, tick, effect.sequences[this.currentAction].length - 2, effect.sequences[this.currentAction].length - 1, this.frameIndex, (byte)3);
        this.battle.updateTurnTimer();
      }
    }
    return false;
  }

  /**
   * Unlike updatePlayerSkill, this method does not clear finished. The cast test and the acted
   * test are separate, so the effect can begin in the same call in which the wind-up ends.
   */
  public final boolean updateSkillChain(Monster monster, Actor player, long tick, ActionResource effect)
  {
    if ((monster.casting) && (((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).isEnabled()) && 
      (!this.finished))
    {
      if (startCast(monster, tick, monster.actionResource.sequences, monster.moveFrame)) {
        monster.startAnimation(monster.animFrame);
      }
      if (monster.acted) {
        this.attacking = true;
        if (advanceFrame(((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).level, tick, effect)) {
          ((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).setEnabled(false);
          this.attacking = false;
          // Clearing casting stops this monster from re-entering the chain until it is set again.
          monster.casting = false;
          return true;
        }
        // This test has no even-tick condition, so it is checked on every call made while
        // frameIndex is 1.
        if (this.frameIndex == 1)
        {
          if ((((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).getRange() <= 1) && (((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).getRange() <= 1) && 
            (this.battle.applyMonsterSkillToPlayer(monster, (Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value, player)))
          {
            this.battle.markActionUsed(this.battle.activeIndex);
          }
          if (monster.criticalHit) {
            this.battle.shaking = true;
          }
        }
        checkTimedHit(monster, tick, effect.sequences[this.currentAction].length - 2, effect.sequences[this.currentAction].length - 1, this.frameIndex, (byte)3);
        this.battle.updateTurnTimer();
      }
    }
    return false;
  }

  /**
   * Applies nothing while the animation plays. Its only effect comes when the sequence ends.
   */
  public final boolean updateItemSkill(Monster monster, Actor player, long tick, ActionResource effect) {
    if ((monster.casting) && (((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).isEnabled()) && 
      (!this.finished))
    {
      if (startCast(monster, tick, monster.actionResource.sequences, monster.moveFrame)) {
        monster.startAnimation(monster.animFrame);
      }
      if (monster.acted) {
        this.attacking = true;
        if (advanceFrame(((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).level, tick, effect)) {
          // The outcome of applyMonsterSkillToPlayer is not used here. The call is made only for its effect,
          // and only when the action ends.
          if ((((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).getRange() <= 1) && (((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).getRange() <= 1)) {
            this.battle.applyMonsterSkillToPlayer(monster, (Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value, player);
          }
          ((Skill)monster.actions.findByKey(monster.actions.getRandomIndex()).value).setEnabled(false);
          this.attacking = false;
          monster.casting = false;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Always plays skill id 17 from player.actions. When the sequence ends, idlePending is set so
   * that updateSlot switches the player back to its idle animation, and the animFrame animation
   * restarts.
   */
  public final boolean updateSingleTarget(Actor player, Actor other, long tick, ActionResource effect)
  {
    if ((findSkill(17, player.actions).isEnabled()) && (!this.finished))
    {
      if (startCast(player, tick, player.actionResource.sequences, player.moveFrame)) {
        player.acted = true;
      }
      if (player.acted) {
        this.attacking = true;

        advanceFrame(findSkill(17, player.actions).level, tick, effect);
        // advanceFrame sets finished in the same call in which it would return true, so testing
        // the field is equivalent.
        if (this.finished) {
          findSkill(17, player.actions).setEnabled(false);
          player.idlePending = true;
          this.attacking = false;
          player.startAnimation(player.animFrame);
          return true;
        }
        if ((tick % 2L == 0L) && (this.frameIndex == 1)) {
          this.battle.applyPlayerSkill(player, findSkill(17, player.actions), other);
          if (player.criticalHit) {
            this.battle.shaking = true;
          }
        }
        this.battle.updateTurnTimer();
        checkTimedHit(player, tick, effect.sequences[this.currentAction].length - 2, effect.sequences[this.currentAction].length - 1, this.frameIndex, (byte)3);
      }
    }
    return false;
  }

  /**
   * Monster-against-monster version of the loop. It applies applyMonsterSkill once at frame 1 on
   * an even tick, and skips the critical-hit and turn-timer steps.
   */
  public final boolean updateTargetSkill(Monster monster, Monster other, long tick, int skillId, ActionResource effect)
  {
    if ((findSkill(skillId, monster.actions).isEnabled()) && (!this.finished))
    {
      if (startCast(monster, tick, monster.actionResource.sequences, monster.moveFrame)) {
        monster.startAnimation(monster.animFrame);
      }
      if (monster.acted) {
        this.attacking = true;
        if (advanceFrame(findSkill(skillId, monster.actions).level, tick, effect)) {
          findSkill(skillId, monster.actions).setEnabled(false);
          this.attacking = false;
          return true;
        }
        if ((tick % 2L == 0L) && (this.frameIndex == 1)) {
          this.battle.applyMonsterSkill(monster, findSkill(skillId, monster.actions), other);
        }
      }
    }
    return false;
  }

  /**
   * Player version for any skill id. The effect goes through applyPlayerSkill at frame 1, and when
   * the sequence ends the player's animFrame animation restarts.
   */
  public final boolean updateIndexedSkill(Actor player, Actor other, long tick, int skillId, ActionResource effect)
  {
    if ((findSkill(skillId, player.actions).isEnabled()) && (!this.finished))
    {
      if (startCast(player, tick, player.actionResource.sequences, player.moveFrame)) {
        player.acted = true;
      }
      if (player.acted) {
        this.attacking = true;
        if (advanceFrame(findSkill(skillId, player.actions).level, tick, effect)) {
          findSkill(skillId, player.actions).setEnabled(false);
          this.attacking = false;
          player.startAnimation(player.animFrame);
          return true;
        }
        if ((tick % 2L == 0L) && (this.frameIndex == 1))
          this.battle.applyPlayerSkill(player, findSkill(skillId, player.actions), other);
      }
    }
    return false;
  }

  /**
   * Also returns false when the player has no skill with this id. Clearing acted at the end makes
   * the next cast of this player replay its wind-up in startCast.
   */
  public final boolean updateIndexedAllySkill(Actor player, Monster monster, long tick, int skillId, ActionResource effect)
  {
    if ((findSkill(skillId, player.actions) != null) && (findSkill(skillId, player.actions).isEnabled()) && (!this.finished))
    {
      if (startCast(player, tick, player.actionResource.sequences, player.moveFrame)) {
        player.acted = true;
      }
      if (player.acted) {
        this.attacking = true;

        advanceFrame(findSkill(skillId, player.actions).level, tick, effect);
        if (this.finished) {
          findSkill(skillId, player.actions).setEnabled(false);
          player.idlePending = true;
          this.attacking = false;
          player.acted = false;
          return true;
        }
        if ((tick % 2L == 0L) && (this.frameIndex == 1)) {
          this.battle.applyPlayerSkillToMonster(player, findSkill(skillId, player.actions), monster);
          if (player.criticalHit) {
            this.battle.shaking = true;
          }
          // Runs only on the same single frame-1 tick as the hit.
          BattleScreen.markMonsterDone(monster);
        }
        this.battle.updateTurnTimer();
        checkTimedHit(player, tick, effect.sequences[this.currentAction].length - 2, effect.sequences[this.currentAction].length - 1, this.frameIndex, (byte)3);
      }
    }
    return false;
  }

  /**
   * Returns true only on the call in which the sprite's acted flag becomes true. Once acted is set
   * it returns false, so callers rely on their own acted test.
   */
  public final boolean startCast(Sprite sprite, long tick, short[][][] sequences, int action)
  {
    if (!sprite.acted)
    {
      if (!sprite.needsRedraw) {
        sprite.needsRedraw = true;
      }
      // Sprites with id 17, 18 or 32 skip the wind-up animation unless the pending action is 6.
      if ((sprite.getId() == 18) || (sprite.getId() == 17) || (sprite.getId() == 32))
      {
        if (this.battle.pendingAction != 6)
        {
          sprite.acted = true;
          return true;
        }
      }
      // Inside this branch animIndex already differs from action, so the animation is started only
      // when pendingAction is not 7.
      if (sprite.animIndex != action)
      {
        if ((this.battle.pendingAction != 7) || (sprite.animIndex == action)) {
          sprite.startAnimation(action);
        }
        // Reaching the castFrame hides the sprite and marks the active unit's action as used.
        if (action == sprite.castFrame)
        {
          sprite.hidden = true;
          this.battle.markActionUsed(this.battle.activeIndex);
        }
      }
      // The sprite's own advanceFrame returns true when its wind-up sequence ends, which completes
      // the cast.
      if (sprite.advanceFrame(action, tick, this.attacking, sequences))
      {
        sprite.acted = true;
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Once battle.skillPaid is set, the HP/MP check and the payment are both skipped, so later
   * targets of the same action are still hit. Returns -1 only when the check fails, and otherwise
   * returns the damage, which is 0 for a guarded or invisible target.
   */
  public final int applyDirectDamage(Sprite user, Sprite target, Skill skill)
  {
    if ((!this.battle.skillPaid) && ((user.hpCounter.getCurrent() < user.hpCounter.getMin()) || (user.mpCounter.getCurrent() < skill.getMpCost()))) {
      return -1;
    }
    // the cost is paid only once per action
    if ((skill.getSkillId() != 53) && (!this.battle.skillPaid))
    {
      user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
      this.battle.skillPaid = true;
    }
    int damage = skill.rollDamage(user.critChance, user);
    if ((!target.guarded) && (target.isVisible()))
    {
      // Skills 33 and 68 add the rolled damage to the user's HP before the target's case is
      // decided. The user gains the full roll even when the 10017 rule below turns the damage into
      // 0.
      if ((skill.getSkillId() == 33) || (skill.getSkillId() == 68)) {
        user.hpCounter.setCurrent(user.hpCounter.getCurrent() + damage);
      }
      if (target.getId() == 10017)
      {
        if ((target.statusActive) && (target.statusSkillId == 75))
          target.hpCounter.setCurrent(target.hpCounter.getCurrent() - damage);
        else
          damage = 0;
      }
      else if (skill.getSkillId() != 56) {
        target.hpCounter.setCurrent(target.hpCounter.getCurrent() - damage);
      }
      if (target.hpCounter.getCurrent() <= target.hpCounter.getMin()) {
        target.hpCounter.setCurrent(target.hpCounter.getMin());
      }
    }
    else
    {
      damage = 0;
    }
    return damage;
  }

  /**
   * Unlike applyDirectDamage, this pays the cost on every call, even when skillPaid is already
   * true. The rolled amount is added to the target's HP and returned.
   */
  public final int applyHeal(Sprite user, Sprite target, Skill skill)
  {
    if ((!this.battle.skillPaid) && ((user.hpCounter.getCurrent() < user.hpCounter.getMin()) || (user.mpCounter.getCurrent() < skill.getMpCost()))) {
      return -1;
    }
    user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
    this.battle.skillPaid = true;
    int amount = skill.rollDamage(user.critChance, user);
    target.hpCounter.setCurrent(target.hpCounter.getCurrent() + amount);
    return amount;
  }

  /**
   * Frees the target from stun, hit stun and damage over time and starts a guard timed from the current turn.
   * Always returns -1.
   */
  public final int applyGuard(Sprite user, Sprite target, Skill skill)
  {
    if ((user.hpCounter.getCurrent() >= user.hpCounter.getMin()) && (user.mpCounter.getCurrent() >= skill.getMpCost()))
    {
      user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
      target.guarded = true;
      // selected is cleared only for a target that was stunned, so other selections survive.
      if ((target.stunned) || (target.hitStunned)) {
        target.selected = false;
      }
      target.stunned = false;
      target.hitStunned = false;
      target.dotActive = false;
      target.guardTurn = this.battle.turnCount;
      target.guardDuration = skill.duration;
      target.startAnimation(target.animFrame);
    }
    return -1;
  }

  /**
   * The user pays and regains max HP divided by the roll; rollDamage must not return 0 here, since
   * it is the divisor. For example, max 200 with a roll of 4 restores 50. The target, not the
   * user, receives the buff, and only if it is not already buffed.
   */
  public final int applyRecovery(Sprite user, Sprite target, Skill skill)
  {
    if ((user.hpCounter.getCurrent() > user.hpCounter.getMin()) && (user.mpCounter.getCurrent() >= skill.getMpCost()))
    {
      user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
      int amount = user.hpCounter.getMax() / skill.rollDamage(user.critChance, user);
      user.hpCounter.setCurrent(user.hpCounter.getCurrent() + amount);
      if (!target.buffed)
      {
        target.buffSkill = skill.skillId;
        target.stunned = false;
        target.hitStunned = false;
        target.dotActive = false;
        target.buffTurn = this.battle.turnCount;
        target.buffDuration = skill.duration;
        target.buffed = true;
      }
      return amount;
    }
    return -1;
  }

  /**
   * Same payment and buff as applyRecovery, without the heal and without clearing damage over
   * time. An already buffed target keeps its original buff. Always returns -1.
   */
  public final int applyBuff(Sprite user, Sprite target, Skill skill)
  {
    if ((user.hpCounter.getCurrent() > user.hpCounter.getMin()) && (user.mpCounter.getCurrent() >= skill.getMpCost()))
    {
      user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
      if (!target.buffed)
      {
        target.buffSkill = skill.skillId;
        target.stunned = false;
        target.hitStunned = false;
        target.buffTurn = this.battle.turnCount;
        target.buffDuration = skill.duration;
        target.buffed = true;
      }
    }
    return -1;
  }

  /**
   * Each paid call raises the skill's bonus by one, with no upper bound in this method. Always
   * returns -1.
   */
  public static int chargeSkill(Sprite user, Skill skill)
  {
    if ((user.hpCounter.getCurrent() > user.hpCounter.getMin()) && (user.mpCounter.getCurrent() >= skill.getMpCost()))
    {
      user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
      skill.bonus++;
    }
    return -1;
  }

  /**
   * The target is only marked as buffed. The stat change goes to the user and happens only when
   * the target was not buffed yet.
   */
  public final int applyStatBuff(Sprite user, Sprite target, Skill skill)
  {
    if ((user.hpCounter.getCurrent() >= user.hpCounter.getMin()) && (user.mpCounter.getCurrent() >= skill.getMpCost()))
    {
      user.mpCounter.setCurrent(user.mpCounter.getCurrent() - skill.getMpCost());
      if (!target.buffed)
      {
        target.buffSkill = skill.skillId;
        target.dotActive = false;
        target.buffTurn = this.battle.turnCount;
        target.buffDuration = skill.duration;
        target.buffed = true;
        // The skill level 0 to 3 picks which bonus is added to the user, not the target. Other values add
        // nothing.
        switch (skill.level)
        {
          case 0:
            user.statBonus += skill.getStatBonus(0);
            break;
          case 1:
            user.statBonus += skill.getStatBonus(1);
            break;
          case 2:
            user.statBonus += skill.getStatBonus(2);
            break;
          case 3:
            user.statBonus += skill.getStatBonus(3);
            break;
          default:
            break;
        }
      }
    }
    return -1;
  }

  /**
   * Hits every sprite in targets through applyGroupSkill at frame 1. monster is marked done only
   * when that call returns true.
   */
  public final boolean updateGroupSkill(Actor player, Monster monster, long tick, Monster[] targets, ActionResource effect, int skillId) {
    if ((findSkill(skillId, player.actions).isEnabled()) && (!this.finished))
    {
      if (startCast(player, tick, player.actionResource.sequences, player.moveFrame)) {
        player.acted = true;
      }
      if (player.acted) {
        this.attacking = true;

        advanceFrame(findSkill(skillId, player.actions).level, tick, effect);
        if (this.finished) {
          findSkill(skillId, player.actions).setEnabled(false);
          player.idlePending = true;
          this.attacking = false;
          player.acted = false;
          return true;
        }
        if ((tick % 2L == 0L) && (this.frameIndex == 1) && 
          (this.battle.applyGroupSkill(player, findSkill(skillId, player.actions), targets)))
        {
          if (player.criticalHit) {
            this.battle.shaking = true;
          }
          BattleScreen.markMonsterDone(monster);
        }
        this.battle.updateTurnTimer();
        // Here the critical-hit window is one frame earlier than in the other loops: the third-
        // and second-to-last frames.
        checkTimedHit(player, tick, effect.sequences[this.currentAction].length - 3, effect.sequences[this.currentAction].length - 2, this.frameIndex, (byte)3);
      }
    }
    return false;
  }

  /**
   * Fires only for a sprite with criticalHit, on the first or last frame, and on a tick divisible
   * by period. For a 6-step sequence called with length - 2 and length - 1, frame 4 at tick 9 sets
   * moving. Frame 5 sets moving again and clears criticalHit, so the window closes after one pass.
   */
  public static boolean checkTimedHit(Sprite user, long tick, int firstFrame, int lastFrame, int frame, byte period)
  {
    if ((user.criticalHit) && (frame == firstFrame) && (tick % period == 0L)) {
      user.moving = true;
      return true;
    }
    if ((user.criticalHit) && (frame == lastFrame) && (tick % period == 0L)) {
      user.moving = true;
      user.criticalHit = false;
      return true;
    }
    return false;
  }

  /**
   * Advances the current animation of each visible player that is not enabled (acting), paused or hidden,
   * and restarts it when it ends.
   */
  public final boolean updateAll(long tick, Actor[] players)
  {
    for (int i = 0; i < players.length; i++) {
      if ((players[i] == null) || (!players[i].isVisible()) || (players[i].enabled) || 
        (players[i].paused2) || (players[i].hidden2)) {
        continue;
      }
      players[i].needsRedraw = true;
      // Restarting the animation when its sequence ends keeps the idle animations looping.
      if (players[i].advanceFrame(players[i].animIndex, tick, this.attacking, players[i].actionResource.sequences)) {
        players[i].startAnimation(players[i].animIndex);
      }
    }

    return false;
  }

  /**
   * Scans keys 0 to getCount() - 1 and returns the first skill with this id, or null if there is
   * none.
   */
  public static Skill findSkill(int id, ChainList list)
  {
    for (int i = 0; i < list.getCount(); i++) {
      if (((Skill)list.findByKey(i).value).getSkillId() == id) return (Skill)list.findByKey(i).value;
    }
    return null;
  }

  public final void paintFocus(Graphics graphics) {
    graphics.drawImage(this.focusImage, this.posX, this.posY, 0);
  }

  /**
   * Moves the focus to the first slot of a page; the callers set cursor to match.
   */
  public final void resetPosition() {
    this.posX = 112;
    this.posY = (60 + scrollBase);
  }

  /**
   * On success the page after the new one exists, so hasNextPage is set. On page 0 pageFlipping is
   * cleared, which hides the previous-page arrow.
   */
  public final boolean turnBack() {
    if (this.pageIndex > 0) {
      this.pageIndex = ((byte)(this.pageIndex - 1));
      resetPosition();
      this.pageFlipping = true;
      this.hasNextPage = true;
      return true;
    }
    this.pageFlipping = false;
    return false;
  }

  public final boolean turnForward(ChainList list) {
    // Pages forward only while more than 4 * (pageIndex + 1) skills exist. With 9 skills it goes 0
    // to 1 (9 > 4) and 1 to 2 (9 > 8), and stops on page 2 (9 > 12 is false).
    if ((list.getCount() > 4) && (list.getCount() > 4 * (this.pageIndex + 1))) {
      this.pageIndex = ((byte)(this.pageIndex + 1));
      this.hasNextPage = true;
      this.pageFlipping = true;
      resetPosition();
      return true;
    }
    this.hasNextPage = false;
    return false;
  }

  public final void resetPage() {
    this.pageIndex = 0;
  }

  public final byte getPageIndex() {
    return this.pageIndex;
  }

  public final SpriteSheet getPage(int i) {
    if (this.turnPages != null) {
      return this.turnPages[i];
    }
    return null;
  }

  /**
   * Returns whether the unit in this slot is enabled. If so, a pending idle request restarts the
   * idle animation once and clears itself; otherwise the idle sequence is stepped.
   */
  public final boolean updateSlot(long tick, byte slot)
  {
    if (this.battle.units[slot].enabled) {
      if (this.battle.units[slot].idlePending)
      {
        this.battle.units[slot].startAnimation(this.battle.units[slot].idleFrame);
        this.battle.units[slot].idlePending = false;
      }
      else
      {
        this.battle.units[slot].needsRedraw = true;
        this.battle.units[slot].advanceFrame(this.battle.units[slot].idleFrame, tick, this.attacking, this.battle.units[slot].actionResource.sequences);
      }
      return true;
    }

    return false;
  }

  /**
   * Hiding the panel returns it to page 0, cursor 0 and the first slot. In both cases the action
   * row is set from the level of the skill at cursor, so the active unit needs at least one skill
   * and battle must be set.
   */
  public final void setActive(boolean active) {
    this.visible = active;
    if (!this.visible)
    {
      resetPosition();
      this.pageIndex = 0;
      this.cursor = 0;
      this.attacking = false;
    }
    setActionIndex(((Skill)this.battle.units[this.battle.activeIndex].actions.findByKey(this.cursor).value).getLevel());
  }

  public final boolean toggleActive() {
    setActive(!this.visible);
    return this.visible;
  }

  /**
   * count is the number of skills, so the cursor stops on the last skill. Within a page it moves
   * one slot down. From the fourth slot it wraps to the page's first slot; for example cursor 7
   * becomes 4 and the focus returns to the top.
   */
  public final boolean scrollDown(int count)
  {
    if (this.cursor < count - 1)
    {
      int moved = 0;
      if ((this.cursor + 1) % 4 != 0) {
        this.posY += (this.focusImage.getHeight() + 1);
        moved = 1;
      }

      if (moved != 0) {
        this.cursor += 1;
        return true;
      }
      this.cursor -= 3;
      resetPosition();
      return true;
    }
    return false;
  }

  public final boolean onLeft() {
    if (turnBack())
    {
      // Puts the cursor on the new page's first skill. For example, page 2 gives cursor 8.
      this.cursor = (this.pageIndex << 2);
      return true;
    }
    return false;
  }

  public final boolean onRight() {
    if (turnForward(this.battle.units[this.battle.activeIndex].actions))
    {
      this.cursor = (this.pageIndex << 2);
      return true;
    }
    return false;
  }

  /**
   * While the focus is below the limit 80 + scrollBase, it moves up one slot. At the top of a page
   * it jumps to the fourth slot only when that skill exists (cursor + 3 < count); otherwise
   * nothing moves, but true is still returned.
   */
  public final boolean scrollUp(int count) {
    if (this.cursor >= 0) {
      int moved = 0;
      if (this.posY > 80 + scrollBase) {
        this.posY -= (this.focusImage.getHeight() + 1);
        moved = 1;
      }

      if (moved != 0)
        this.cursor -= 1;
      else if ((this.cursor % 4 == 0) && (this.cursor + 3 < count))
      {
        this.cursor += 3;
        this.posY += 3 * (this.focusImage.getHeight() + 1);
      }
      return true;
    }
    return false;
  }

  public final void tick(long tick)
  {
  }

  /**
   * A new list starts on page 0 with the cursor at 0. The next arrow is allowed only when there
   * are more than four skills, and the previous arrow is hidden.
   */
  public final void setSkills(ChainList list) {
    this.pageIndex = 0;
    this.refreshed = true;
    if (list.getCount() > 4)
    {
      this.hasNextPage = true;
      this.pageFlipping = false;
    }
    else {
      this.hasNextPage = false;
      this.pageFlipping = false;
    }
    if (this.cursor != 0) this.cursor = 0; 
  }

  public final void paintSkills(Graphics graphics, ChainList list) {
    if (this.visible) {
      graphics.drawImage(this.panelImage, 99, 20, 0);
      paintFocus(graphics);

      for (int i = 0; i < 4; i++) {
        // Slot i on page p shows skill p * 4 + i. The loop stops at the end of the list, so a last
        // page with fewer skills shows fewer icons.
        int j = i + (this.pageIndex << 2);
        if (j >= list.getCount()) break;
        ((Skill)list.findByKey(j).value).paintIcon(graphics);
      }

      ((Skill)list.findByKey(this.cursor).value).paintName(graphics);
      this.dialog.paint(graphics, false);
      // The description box scrolls one step on every other game frame.
      if (this.battle.game.frameCounter % 2 == 0) {
        this.dialog.update(1, 0L);
      }
      if ((this.pageIndex > 0) && (this.pageFlipping)) {
        if (this.turnPages != null) {
          this.turnPages[1].drawCurrent(graphics, this.prevArrowX, this.arrowY);
          // The arrow sheets advance one frame on each paint, which animates them.
          this.turnPages[1].nextFrame();
        }
      }
      // The next arrow is drawn while a later page exists. With 8 skills, that is page 0 only.
      if ((this.hasNextPage) && (this.pageIndex < (list.getCount() - 1) / 4)) {
        if (this.turnPages != null) {
          this.turnPages[0].drawCurrent(graphics, this.nextArrowX, this.arrowY);
          this.turnPages[0].nextFrame();
        }
      }
    }
  }

  /**
   * These overrides report no item, focus or input handling for this panel and do nothing.
   */
  public final boolean remove(int i) { return false; } 
  public final Item getItem(int i) { return null; } 
  public final boolean isActive() { return this.visible; } 

  /**
   * Stores the battle screen that every battle-reading method uses. The cast throws
   * ClassCastException for any other object. Always returns false.
   */
  public final boolean accept(Object battle) {
    this.battle = ((BattleScreen)battle);
    return false;
  }

  public final boolean accept(Object object, int i) { return false;
  }
  public final boolean hasFocus() { return false; } 
  public final boolean onDown() { return false; } 
  public final boolean update() { return false; } 
  public final boolean onUp() { return false; } 
  public final void paint(Graphics graphics) {  } 

  /**
   * Replaces the text shown in the scrolling box that paintSkills draws.
   */
  public final void showMessage(String skillDescription)
  {
    this.dialog.setText(skillDescription);
  }
}
