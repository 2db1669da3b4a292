/*
 * Runs the title screen as a small state machine shared with GameEngine: `state` picks the main
 * page (1), the about page (2), the controls page (3) or the two HUD-drawn screens (4, 5). Key
 * handlers change `state` or `targetIndex`, `update` moves the selection bar one animation step
 * per call, and `paint` draws whatever `state` names. Moving the selection sets phase 30, which
 * collapses the bar; once it is closed, `selectedIndex` takes `targetIndex`. Phase 20 then reopens
 * the bar, and phase 10 sets `ready`. `confirm` only acts in phase 10 after `ready` is set, and it
 * reads screen size, `hud` and `saveData` from the engine.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主菜单类，负责处理游戏主界面逻辑与绘制，包括背景、菜单项动画、选择框、关于/操作说明界面等。
 * 同时协调 GameEngine 进行场景切换（开始游戏、进入子界面、退出等）。
 */
public final class MainMenu {
    // 当前界面状态：
    // 1=主菜单主页；2=关于界面；3=操作说明界面；4、5=由 HudScreen 绘制的子界面
    private int state = 1;

    // 选择框动画阶段：20=展开；10=展开完成；30=收起
    private int phase = 20;

    // 背景图片
    private Image background = null;

    // 各主菜单项的贴图
    private Image[] frames = null;

    // 选择框贴图（已镜像拼接）
    private Image checkedImage = null;

    // 当前显示的主菜单项索引（0~5）
    private int selectedIndex = 0;

    // 收起动画结束后要切换到的菜单项索引
    private int targetIndex = 0;

    // 帧计数器，到达屏幕宽度后归零
    private int tick = 0;

    // 选择框左端偏移量
    private int leftOffset = 88;

    // 选择框右端偏移量
    private int rightOffset = 88;

    // 选择框中部的截取宽度
    private int barWidth = 0;

    // 选择框中部在贴图中的截取起点
    private int barX = 58;

    // 菜单项贴图两侧的裁剪量
    private int frameInset = 0;

    // 菜单项的展开宽度
    private int revealWidth = 0;

    // 是否允许确认选择
    private boolean ready = false;

    // GameEngine 游戏主控类，负责场景切换
    private GameEngine game = null;

    // 菜单中央锚点X坐标
    private int anchorX;

    // 菜单中央锚点Y坐标
    private int anchorY;

    // “关于”界面图片
    private Image aboutImage;

    // “操作说明”界面图片
    private Image controlsImage = null;

    // 粒子特效系统
    private ParticleSystem particles = null;

    /**
     * 构造函数，初始化粒子特效、背景、菜单项贴图、关于/操作画面、锚点坐标等。
     * @param game GameEngine 实例
     */
    public MainMenu(GameEngine game) {
        // 保存引擎引用
        this.game = game;

        // 创建粒子特效
        this.particles = new ParticleSystem(40);

        // 加载所有贴图资源
        loadBackground("/ResMenu/menuback.png");
        // The sheet is split as 1 column by 6 rows, one frame per menu item. Because the split is
        // even, every frame has the same size, so the constructor and `resetAnimation` can take
        // the width from `frames[0]`. `frames` must be loaded before that width is read two lines
        // below.
        loadFrames("/ResMenu/zmenu.png");
        // -65536 is 0xFFFF0000, opaque red. The sheet is mirrored to twice its width before that
        // colour is made transparent, and `paint` later cuts the two caps and the middle strip out
        // of this doubled image.
        loadButtonSheet("/ResMenu/eclect.png");
        loadAboutImage();
        loadControlsImage();

        // 计算中央对齐偏移
        this.frameInset = frames[0].getWidth() / 2;
        // The bar middle and the label are drawn with anchor HCENTER | TOP at
        // this x, so both stay centred whatever the screen width.
        this.anchorX = this.game.screenWidth / 2;
        // The bar is drawn with its top at this y, and the item label is drawn 15 pixels lower.
        this.anchorY = this.game.screenHeight - 45;
    }

    /**
     * 加载“操作说明”图像
     */
    private void loadControlsImage() {
        try {
            // If loading throws, the exception is only printed and `controlsImage` stays null.
            // `loadAboutImage` below handles `aboutImage` the same way.
            controlsImage = Image.createImage("/ResMenu/caozuo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载“关于”图像
     */
    private void loadAboutImage() {
        try {
            aboutImage = Image.createImage("/ResMenu/about.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载主菜单背景图像
     * @param path 图片路径
     */
    private void loadBackground(String path) {
        try {
            background = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载主菜单项贴图（六个菜单项）
     * @param path 图集路径
     */
    private void loadFrames(String path) {
        try {
            frames = new SpriteSheet(Image.createImage(path), 1, 6, 0).getFrames();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载选择框贴图，镜像拼接并去除红色底色
     * @param path 图集路径
     */
    private void loadButtonSheet(String path) {
        try {
            Image sheet = Image.createImage(path);
            checkedImage = SpriteSheet.mirrorAndReplaceColor(sheet, -65536);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 子界面中的确认操作：
     * - 主菜单、关于、操作说明 -> 没有操作；
     * - 状态4 -> 所选记录可用时载入并进入游戏；
     * - 状态5 -> 切换声音开关；
     */
    public final void onLeftSoft() {
        // Only the HUD screens react. States 1 to 3 return at once, so the left soft key does
        // nothing there.
        switch (state) {
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                if (this.game != null && this.game.saveData != null && this.game.hud != null) {
                    // Nothing happens unless the slot currently picked in the HUD holds a record.
                    // The slot is loaded first, then the game is marked started and the engine is
                    // switched to state 20 and initialised.
                    if (!this.game.saveData.isSlotEmpty(this.game.hud.getSlotIndex())) {
                        this.game.saveData.loadSlot(this.game.hud.getSlotIndex());
                        this.game.started = true;
                        this.game.setState(20);
                        this.game.initState();
                        return;
                    }
                }
                break;
            }
            case 5: {
                if (this.game != null && this.game.hud != null) {
                    // The flag is flipped before `applySound`, so the HUD applies the new value,
                    // not the old one.
                    this.game.musicOn = !this.game.musicOn;
                    this.game.hud.applySound();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 返回操作：所有子界面统一返回主菜单，并重置选项状态。
     */
    public final void onRightSoft() {
        // On the main page this key does nothing. Every other screen goes back to it.
        switch (state) {
            case 1:
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                this.state = 1;
                // Both indices are set back to 0, so the menu reopens on the first item, and
                // `resetAnimation` replays the opening from phase 20. `ready` is never cleared in
                // this class, so `confirm` only waits for phase 10 again.
                this.targetIndex = 0;
                this.selectedIndex = this.targetIndex;
                this.resetAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * 切换到上一个菜单项，循环索引
     */
    private void selectPrevious() {
        // Only the target changes here; `selectedIndex` is swapped in `update` when the collapse
        // finishes. Wrap example: a target of 0 becomes -1, which is replaced by 5.
        this.phase = 30;
        if (--this.targetIndex < 0) {
            this.targetIndex = 5;
        }
    }

    /**
     * 切换到下一个菜单项，循环索引
     */
    private void selectNext() {
        // Wrap example: a target of 5 becomes 6, which is replaced by 0.
        this.phase = 30;
        if (++this.targetIndex > 5) {
            this.targetIndex = 0;
        }
    }

    /**
     * 重置选择框动画状态到初始位置
     */
    private void resetAnimation() {
        // Puts the bar back fully closed. Both caps sit at offset 88, the middle strip has zero
        // width starting at 58, and the label inset is half the frame width, so no label shows.
        // Phase 20 makes the next `update` start opening.
        this.leftOffset = 88;
        this.rightOffset = 88;
        this.frameInset = frames[0].getWidth() / 2;
        this.revealWidth = 0;
        this.barWidth = 0;
        this.barX = 58;
        this.phase = 20;
    }

    /**
     * 确认操作：
     * - 主菜单状态下，根据选项跳转到不同界面或执行退出；
     * - 其他状态无操作；
     * @return 永远返回 false
     */
    public final boolean confirm() {
        // Selections are ignored while the bar is moving. Every path returns false.
        switch (this.state) {
            case 1: {
                // ready is set in phase 10 after the first full expansion; confirm then waits for
                // the bar to be open again (phase 10) after each move.
                if (this.ready && this.phase == 10) {
                    switch (this.selectedIndex) {
                        case 0: {
                            // 开始游戏
                            this.game.setState(20);
                            this.game.initState();
                            // Resetting here means the bar plays its opening again when the menu
                            // is shown next.
                            this.resetAnimation();
                            System.gc();
                            break;
                        }
                        case 1: {
                            this.game.hud.setPanelState(1);
                            // Records are loaded before switching to state 4, so the record screen
                            // has data when it is first drawn.
                            this.game.saveData.load();
                            this.state = 4;
                            break;
                        }
                        case 2: {
                            this.state = 5;
                            break;
                        }
                        case 3: {
                            this.state = 3;
                            break;
                        }
                        case 4: {
                            this.state = 2;
                            break;
                        }
                        case 5: {
                            // The application ends without destroyApp being called here.
                            if (this.game != null && this.game.midlet != null) this.game.midlet.notifyDestroyed();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * UP 键对应的操作，执行主菜单项前移
     */
    public final boolean onUp() {
        this.selectPrevious();
        return false;
    }

    /**
     * DOWN 键对应的操作，执行主菜单项后移
     */
    public final boolean onDown() {
        this.selectNext();
        return false;
    }

    /**
     * LEFT 键对应的操作，不同状态下执行不同切换
     */
    public final boolean onLeft() {
        // On the main page LEFT acts like UP. In state 4 it is passed to the HUD's save-slot
        // method, and other states ignore it.
        switch (this.state) {
            case 1: {
                this.selectPrevious();
                break;
            }
            case 4: {
                if (this.game != null && this.game.hud != null) {
                    this.game.hud.previousSaveSlot();
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * RIGHT 键对应的操作，不同状态下执行不同切换
     */
    public final boolean onRight() {
        // On the main page RIGHT acts like DOWN, and in state 4 it is passed to the HUD. Other
        // states ignore it.
        switch (this.state) {
            case 1: {
                this.selectNext();
                break;
            }
            case 4: {
                if (this.game != null && this.game.hud != null) {
                    this.game.hud.previousSaveSlot();
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * 菜单动画与选择过渡逻辑
     */
    public final void update() {
        switch (this.state) {
            case 1: {
                // `tick` cycles from 0 to screenWidth-1.
                if (++this.tick >= this.game.screenWidth) {
                    this.tick = 0;
                }
                switch (this.phase) {
                    case 10: {
                        this.ready = true;
                        return;
                    }
                    // Each opening step grows `barWidth` and the label's visible width by 14 and
                    // moves each cap outward by 7, so the gap between the caps always equals
                    // `barWidth`. Trace: `barWidth` goes 0, 14, 28, 42, 56, 70 over five calls
                    // while `barX` drops 58 to 23, `leftOffset` goes 88 to 53 and `rightOffset`
                    // goes 88 to 123. The left cap then ends at 125 and the right cap starts at
                    // 195, exactly 70 apart.
                    case 20: {
                        if (this.barWidth < 58) {
                            this.barX -= 7;
                            if (this.barX < 0) this.barX = 0;
                            this.barWidth += 14;
                            this.frameInset -= 7;
                            if (this.frameInset < 0) this.frameInset = 0;
                            this.revealWidth += 14;
                            if (this.revealWidth > this.frames[this.selectedIndex].getWidth()) this.revealWidth = this.frames[this.selectedIndex].getWidth();
                            this.leftOffset -= 7;
                            if (this.leftOffset < 0) this.leftOffset = 0;
                            this.rightOffset += 7;
                            return;
                        }
                        // The sixth call only changes the phase; `ready` becomes true on the call
                        // after that.
                        this.phase = 10;
                        return;
                    }
                    case 30: {
                        // This is the opening step in reverse: five calls take `barWidth` from 70
                        // to 0 and return `barX` and both offsets to 58 and 88.
                        if (this.barWidth > 0) {
                            this.barX += 7;
                            this.barWidth -= 14;
                            if (this.barWidth < 0) this.barWidth = 0;
                            this.frameInset += 7;
                            // The inset stops one pixel short of half the width, so a strip stays
                            // drawable. For a 100-pixel frame the inset caps at 49, leaving 2
                            // pixels.
                            if (this.frameInset >= this.frames[this.selectedIndex].getWidth() / 2) this.frameInset = this.frames[this.selectedIndex].getWidth() / 2 - 1;
                            this.revealWidth -= 14;
                            if (this.revealWidth < 0) this.revealWidth = 0;
                            this.leftOffset += 7;
                            this.rightOffset -= 7;
                            if (this.rightOffset < 0) {
                                this.rightOffset = 0;
                            }
                            return;
                        }
                        // Geometry is reset before the index swap, so the next item opens from the
                        // closed layout.
                        this.resetAnimation();
                        this.selectedIndex = this.targetIndex;
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    /**
     * 绘制当前菜单界面
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            case 1: {
                try {
                    // Anchor 0 places the background's top-left at the screen origin.
                    g.drawImage(this.background, 0, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.checkedImage != null) {
                    // 选择框中部、左端、右端
                    g.drawRegion(this.checkedImage, this.barX, 0, this.barWidth, 38, 0, this.anchorX, this.anchorY, Graphics.HCENTER | Graphics.TOP);
                    // The left cap ends at 72+leftOffset; the right cap starts at 72+rightOffset with
                    // anchor 0 (top-left).
                    g.drawRegion(this.checkedImage, 0, 0, 19, 38, 0, 72 + this.leftOffset, this.anchorY, Graphics.TOP | Graphics.RIGHT);
                    g.drawRegion(this.checkedImage, 97, 0, 19, 38, 0, 72 + this.rightOffset, this.anchorY, 0);
                }
                // The label is cropped by `frameInset` on each side and centred on `anchorX`. For
                // a 100-pixel frame, the inset starts at 50 and after two opening steps is 36,
                // showing 28 pixels, the same as `barWidth`.
                g.drawRegion(this.frames[this.selectedIndex], this.frameInset, 0, this.frames[this.selectedIndex].getWidth() - (this.frameInset << 1), this.frames[this.selectedIndex].getHeight(), 0, this.anchorX, this.anchorY + 15, Graphics.HCENTER | Graphics.TOP);
                if (this.particles != null) {
                    this.particles.paint(g);
                }
                break;
            }
            case 2: {
                if (this.game != null && this.game.hud != null) {
                    this.game.hud.paintBackdrop(g);
                    if (this.aboutImage != null) {
                        // The top-left corner is computed by hand so the image sits centred;
                        // anchor 0 means top-left.
                        g.drawImage(this.aboutImage, (this.game.screenWidth - this.aboutImage.getWidth()) / 2, (this.game.screenHeight - this.aboutImage.getHeight()) / 2, 0);
                    }
                }
                break;
            }
            case 3: {
                if (this.game != null && this.game.hud != null) {
                    this.game.hud.paintBackdrop(g);
                    // Here centring comes from the HCENTER | VCENTER anchor instead of arithmetic.
                    g.drawImage(this.controlsImage, this.game.screenWidth / 2, this.game.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            }
            case 4: {
                if (this.game != null && this.game.hud != null) {
                    this.game.hud.drawRecordScreen(g);
                    this.game.hud.paintSoftKeys(g, 2, 4);
                }
                break;
            }
            case 5: {
                if (this.game != null && this.game.hud != null) {
                    this.game.hud.drawSoundScreen(g);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
