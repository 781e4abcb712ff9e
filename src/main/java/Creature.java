/*
 * Runs one board slot that takes an item, serves it for a timed cooldown, and builds score, combo
 * and badge state that it later pays out through collect. At stage 3 and above the creature counts
 * as evolved. The creature made by init then drives a second Creature, its partner, which handles
 * category 1 items while the parent keeps category 0. setItem, update, drawSelf, tick and the slot
 * lookups all recurse into that partner. init must run before spawn, because loadAssets creates
 * the sprite and the partner. The icons and the jukebox charge are static, so every instance
 * shares them.
 */
import javax.microedition.lcdui.Graphics;

public class Creature extends ItemHolder {
    /**
     * -1 marks an empty slot. spawn sets the kind and resetState restores -1. Kind 3 raises
     * Board.hasPlayStation, kind 4 is held without timed service, kind 5 charges the jukebox, and
     * kinds 6 and above fall outside the cost and service-time tables.
     */
    int kind = -1;
    /**
     * Category of the previously served item. A repeat of the same category raises combo, and any
     * other category resets it.
     */
    int lastCategory = -1;
    int stage = 0;
    int maxStage = 0;
    /**
     * Remaining service time in the same units as update's delta. cooldownTotal keeps the starting
     * value so the sprite animation can be scaled to span the whole service.
     */
    public int cooldown;
    private int cooldownTotal;
    boolean active;
	private int combo = 1;
    /**
     * Set by setItem: true when the item's next stop matched this kind. drawSelf uses it to choose
     * between the hit and miss icons.
     */
    private boolean ready;
    public int score;
    private SpriteAnimator sprite;
    /**
     * Shared by all instances and loaded only on the first loadAssets, guarded by the null checks.
     */
    private static GameCore icon;
    private int slot;
    private static GameCore catIcon;
    private static GameCore dogIcon;
    private static GameCore hitIcon;
    private static GameCore missIcon;
    /**
     * Choose which badge drawSelf draws under the slot. At most one of the two is set at a time.
     */
    private boolean catBadge;
    private boolean dogBadge;
    private int popupTimer = 0;
    public boolean showScore = false;
    /**
     * Shown as "xN" by drawSelf when above 1. resetState sets it to 1.
     */
    private int multiplier = 0;
	/**
	 * Shared by every creature. Only kind-5 creatures advance the charge in update.
	 */
	public static boolean jukeboxReady = false;
	public static int jukeboxCharge = 0;
	public static boolean jukeboxReset =false;
    public Creature partner;
    /**
     * Cached draw offsets for the item. 0 means not yet computed, so computeOffsetX/Y fill them on
     * the next draw, and upgradeTo zeroes them after a stage change.
     */
    private int offsetX;
    private int offsetY;
    private int timeFactor = 0;
    private int serviceTime = 0;
    private boolean animates = false;
    /**
     * -1 makes drawScorePopup take its starting y from the next call. tickPopup then moves the
     * popup up.
     */
    private int popupY = -1;
    private int iconX = 0;
    private int iconY = 0;
    private int anchorX;
    private int slotX = 0;
    private int animationStep = 0;
    private int happinessBonus;
    private int bonusGain;
    private int bonusBase = 0;
    private int tmpOffsetX;
    private int tmpOffsetY;

    /**
     * Must be called once before spawn, because it creates the sprite and the partner that the
     * other methods use.
     */
    public final void init() {
        loadAssets(true);
    }

    /**
     * Builds the sprite for this instance and loads the shared icons. Only the top-level call
     * passes true, so the partner gets no partner of its own and the recursion stops after one
     * level.
     */
    private void loadAssets(final boolean createPartner) {
        if (icon == null) {
            icon = new GameCore(GameCore.loadBytes(33554912));
        }
        this.sprite = new SpriteAnimator();
        GameCore.loadSection(2, 0);
        this.sprite.setGroup(2);
        if (catIcon == null) {
            catIcon = new GameCore(GameCore.loadBytes(570819059));
            dogIcon = new GameCore(GameCore.loadBytes(570819087));
        }
        if (hitIcon == null) {
            hitIcon = new GameCore(GameCore.loadBytes(570819086));
            missIcon = new GameCore(GameCore.loadBytes(570819027));
        }
        // The partner's partner field stays null, and hasPartner relies on that to tell the parent
        // apart from its partner.
        if (createPartner) {
            (this.partner = new Creature()).loadAssets(false);
        }
    }

    public final void spawn(final int kind, final int slot, final int stage) {
        this.spawnAt(kind, slot, stage, false);
    }

    /**
     * The asPartner flag only marks a call made from the evolved parent to its partner. The
     * catBadge field itself is cleared first and set again from the branch below.
     */
    private void spawnAt(final int kind, final int slot, final int stage, final boolean asPartner) {
        // Clears both this creature and its partner first, so no item, score or badge survives
        // from the previous occupant.
        this.resetState();
        this.kind = kind;
        this.slot = slot;
        this.stage = stage;
        this.catBadge = false;
        this.dogBadge = false;
        // The upgrade limit comes from the slot, not the kind.
        this.maxStage = Board.maxStages[this.slot];
        // An evolved creature sets up its partner in the same slot and stage. The parent shows the
        // dog icon and the partner shows the cat icon.
        if (this.isEvolved()) {
            if (!asPartner) {
                this.partner.spawnAt(this.kind, this.slot, this.stage, true);
                this.dogBadge = true;
            }
            else {
                this.catBadge = true;
            }
        }
        // Board.hasPlayStation lets setItem route a full item to stop 3.
        if (kind == 3) {
            Board.hasPlayStation = true;
        }
        this.sprite.setOffset(Board.slotPos[slot][0], Board.slotPos[slot][1]);
    }

    /**
     * Clears serving state on this creature and, for a parent, on its partner. Stage, slot and
     * sprite are kept. The partner's fields are written directly instead of by recursion.
     */
    public final void resetState() {
        this.kind = -1;
        if (this.item != null) {
            this.item = null;
        }
        this.lastCategory = -1;
        this.cooldown = 0;
        this.cooldownTotal = 0;
        this.active = false;
        this.combo = 1;
		this.score = 0;
        this.popupTimer = 0;
        this.showScore = false;
        this.multiplier = 1;
        this.catBadge = false;
        this.dogBadge = false;
        this.offsetX = 0;
        this.offsetY = 0;
        if (this.hasPartner()) {
            this.partner.kind = -1;
            if (this.partner.item != null) {
                this.partner.item = null;
            }
            this.partner.lastCategory = -1;
            this.partner.cooldown = 0;
            this.partner.cooldownTotal = 0;
            this.partner.active = false;
            this.partner.combo = 1;
            this.partner.score = 0;
            this.partner.popupTimer = 0;
            this.partner.showScore = false;
            this.partner.multiplier = 1;
            this.partner.catBadge = false;
            this.partner.dogBadge = false;
            this.partner.offsetX = 0;
            this.partner.offsetY = 0;
        }
    }

    public final int getStage() {
        return this.stage;
    }

    public final int getMaxStage() {
        return this.maxStage;
    }

    /**
     * A stage above maxStage is ignored entirely. Crossing from below 3 to 3 or higher spawns the
     * partner at the new stage. If the parent then holds a category 1 item, it hands that item
     * over to the partner, because after evolution category 1 belongs to the partner. The partner
     * takes all serving state, plays the sprite from the parent's current frame, and the parent
     * clears its own state. For example, going from stage 2 to 3 while holding a category 1 item
     * leaves the parent empty and the partner serving.
     */
    public final void upgradeTo(int stage) {
        if (stage <= this.maxStage) {
            if (stage > this.stage && stage >= 3 && this.stage < 3) {
                this.dogBadge = true;
                this.catBadge = false;
                this.partner.spawnAt(this.kind, this.slot, stage, true);
                if (this.hasItem() && this.item.getCategory() == 1) {
                    this.partner.lastCategory = this.lastCategory;
                    this.partner.cooldown = this.cooldown;
                    this.partner.cooldownTotal = this.cooldownTotal;
                    this.partner.active = this.active;
                    this.partner.combo = this.combo;
                    this.partner.score = this.score;
                    this.partner.score = this.score;
                    this.partner.popupTimer = this.popupTimer;
                    this.partner.showScore = this.showScore;
                    this.partner.multiplier = this.multiplier;
                    this.partner.catBadge = true;
                    this.partner.dogBadge = false;
                    this.dogBadge = true;
                    this.catBadge = false;
                    final int frame = this.sprite.getFrame();
                    this.partner.sprite.play(0, true, 0);
                    this.partner.sprite.seekTo(frame);
                    this.partner.ready = this.ready;
                    this.partner.item = this.item;
                    this.item = null;
                    this.lastCategory = -1;
                    this.cooldown = 0;
                    this.active = false;
                    this.combo = 1;
                    this.score = 0;
                    this.popupTimer = 0;
                    this.showScore = false;
                    this.multiplier = 1;
                    this.sprite.reverse();
                }
            }
            this.stage = stage;
            this.offsetX = 0;
            this.offsetY = 0;
        }
    }

    /**
     * Returns 0 when the creature is already at maxStage or when kind is 6 or above. Otherwise it
     * returns the table entry for the next stage, so stage 1 of kind 2 returns costValues[2][2].
     */
    public final int getNextCost() {
        if (this.stage == this.maxStage || this.kind >= 6) {
            return 0;
        }
        return GameCore.costValues[this.kind][this.stage + 1];
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * An evolved parent forwards every item that is not category 0 to its partner, and the partner
     * refuses anything that is not category 1. Once the item is stored, a next stop that differs
     * from this kind (kind 4 excepted) leaves it held with ready false and no service started. The
     * method still returns true in that case.
     */
    public boolean setItem(final Unit item) {
        if (this.isEvolved()) {
            if (this.hasPartner()) {
                if (item.getCategory() != 0) {
                    return this.partner.setItem(item);
                }
                if (!super.setItem(item)) {
                    return false;
                }
            }
            else {
                if (item.getCategory() != 1) {
                    return false;
                }
                if (!super.setItem(item)) {
                    return false;
                }
            }
        }
        else if (!super.setItem(item)) {
            return false;
        }
        this.cooldown = 0;
        this.cooldownTotal = 0;
        if (item.peekStop() != this.kind && this.kind != 4) {
            this.ready = false;
        }
        else {
            this.active = true;
            this.animates = false;
            // Only kinds 0 to 3 animate their sprite during service.
            if (this.kind == 0 || this.kind == 1 || this.kind == 2 || this.kind == 3) {
                this.animates = true;
            }
            if (this.animates) {
                this.sprite.play(0, true, 0);
            }
            this.score = 0;
            // Kind 4 only slows the item's interval. It gets no score, no timer and no combo.
            if (this.kind == 4) {
                this.item.setInterval(3);
            }
            else {
                this.happinessBonus = GameCore.serviceBonus;
                // The speed bonus scales with how full the item is. For example, with serviceBonus
                // 100, count 3 and maxCount 6, the bonus is 50.
                this.happinessBonus = this.happinessBonus * this.item.getCount() / Unit.maxCount;
                this.score += this.happinessBonus;
                int time;
                // For kinds below 6 the time is the kind and stage table value scaled by the item
                // type's percentage factor, and staffChoice 1 removes a fifth. For example, 2000
                // at factor 150 gives 3000, and staffChoice 1 brings that to 2400. Kinds 6 and
                // above use a fixed 5000.
                if (this.kind < 6) {
                    this.timeFactor = 100;
                    if (this.item != null) {
                        this.timeFactor = GameCore.tfValues[this.item.type];
                    }
                    this.serviceTime = GameCore.serviceTimes[this.kind][this.stage] * this.timeFactor / 100;
                    if (GameCore.staffChoice == 1) {
                        this.serviceTime -= this.serviceTime / 5;
                    }
                    time = this.serviceTime;
                }
                else {
                    time = 5000;
                }
                // Both fields start equal, which gives update its ratio for scaling the animation.
                this.cooldownTotal = (this.cooldown = time);
                if (this.kind != 7) {
                    this.item.setCount(this.item.getCount() + 1);
                }
                // An unevolved creature picks its badge from the item: category 0 shows the dog
                // badge and any other category shows the cat badge.
                if (!this.isEvolved()) {
                    if (this.item.getCategory() == 0) {
                        this.catBadge = false;
                        this.dogBadge = true;
                    }
                    else {
                        this.catBadge = true;
                        this.dogBadge = false;
                    }
                }
                if (this.lastCategory == this.item.getCategory()) {
                    ++this.combo;
                    GameCore.showTutorial(128);
                }
                else {
					this.combo = 1;
                    this.multiplier = 1;
                }
            }
            this.ready = true;
            this.lastCategory = this.item.getCategory();
            // Kind 4 leaves the stop in the route, so the item keeps heading to the same place.
            if (this.kind != 4) {
                this.item.popStop();
            }
            this.item.activate();
            // When the route runs out, one final stop is appended. Stop 3 is chosen once, when a
            // kind-3 creature exists, the item is full and not yet finished, and the finished flag
            // blocks a second time. Every other case gets stop 7.
            if (item.peekStop() == -1) {
                if (Board.hasPlayStation && !item.finished && this.item.getCount() >= Unit.maxCount) {
                    item.addStop(3);
                    item.finished = true;
                }
                else {
                    item.addStop(7);
                }
            }
        }
        return true;
    }

    /**
     * Kind 4 undoes its hold before releasing the item: the interval goes back to 1 and the
     * special and active flags are cleared.
     */
    public boolean removeItem() {
        if (this.kind == 4) {
            if (super.item != null) {
                super.item.setInterval(1);
                super.item.special = false;
                super.item.active = false;
            }
            this.active = false;
        }
        return super.removeItem();
    }

    /**
     * An item that is held but not in service shows the hit or miss icon above the slot. The item
     * itself is drawn while idle or for kinds 3 and 4. During service the stops, the count and the
     * shared icon are drawn instead. A parent then draws its partner at the same x and y.
     */
    public void drawSelf(final Graphics graphics, int x, int y) {
        if (this.hasItem() && !this.active) {
            if (this.ready) {
                Creature.hitIcon.drawAnchored(graphics, this.anchorX, Board.slotPos[this.slot][1] - 15, Graphics.HCENTER | Graphics.VCENTER);
            }
            else {
                Creature.missIcon.drawAnchored(graphics, this.anchorX, Board.slotPos[this.slot][1] - 15, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // This condition holds only for the partner object, which is nudged 2 pixels right.
        if (this.isEvolved() && !this.hasPartner() && (this.stage >= 3 && this.partner == null)) {
            x += 2;
        }
        if (super.item != null) {
            if (!super.item.active || this.kind == 4 || this.kind == 3) {
                super.item.drawAt(graphics, x + this.computeOffsetX(), y + this.computeOffsetY());
            }
            if (super.item.active && this.kind != 4 && this.kind != 3) {
                super.item.drawStops(graphics, x + this.computeOffsetX(), y + this.computeOffsetY(), true);
                super.item.drawCount(graphics, x + this.computeOffsetX(), y + this.computeOffsetY());
                Creature.icon.drawAnchored(graphics, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (super.item.active && this.kind != 4) {
                this.sprite.draw(graphics);
            }
        }
        this.iconX = GameCore.sprites[this.slot].getWidth() / 2 - 2;
        this.iconY = GameCore.sprites[this.slot].getHeight() / 2;
        // The partner negates iconX (iconX - 2*iconX), so its badge sits right of centre and the
        // parent's sits left. For example, with a sprite width of 40, iconX is 18 and the
        // partner's badge lands at x + 18.
        if (this.isEvolved()) {
            if (this.hasPartner()) {
                this.iconX = this.iconX;
            }
            else {
                this.iconX -= this.iconX << 1;
            }
        }
        if (this.catBadge) {
            Creature.catIcon.drawAnchored(graphics, x - this.iconX, y + this.iconY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        else if (this.dogBadge) {
            Creature.dogIcon.drawAnchored(graphics, x - this.iconX, y + this.iconY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (this.multiplier > 1) {
            GameCore.labelRenderer.drawString(graphics, "x" + this.multiplier, x - this.iconX, y + this.iconY - Creature.catIcon.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (this.isEvolved() && this.hasPartner()) {
            this.partner.drawSelf(graphics, x, y);
        }
    }

    /**
     * popupY is captured from the first call after collect and then rises through tickPopup. Kind
     * 5 shows a loaded string instead of the score, and x is clamped to at most 20 pixels short of
     * the screen width.
     */
    public void drawScorePopup(final Graphics graphics, final int x, final int y) {
        if (this.showScore) {
            if (this.popupY < 0) {
                this.popupY = y;
            }
            if (this.kind == 5) {
                final String text = GameCore.loadString(570360364);
                GameCore.labelRenderer.drawString(graphics, text, x, this.popupY, Graphics.HCENTER | Graphics.VCENTER);
            }
            else {
                GameCore.labelRenderer.drawString(graphics, "+" + this.score, GameCore.min(x, GameCore.screenWidth - 20), this.popupY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * anchorX places the sprite and the hit/miss icons: +20 for an unevolved creature, -30 for a
     * parent and +30 for its partner.
     */
    void update(final int delta) {
        this.slotX = Board.slotPos[this.slot][0];
        this.anchorX = this.slotX;
        if (this.isEvolved()) {
            if (this.hasPartner()) {
                this.slotX -= 10;
                this.anchorX -= 30;
            }
            else {
                this.slotX += 10;
                this.anchorX += 30;
            }
        }
        else {
            this.anchorX += 20;
        }
        if (this.active && this.kind != 4) {
            this.sprite.setOffset(this.anchorX, Board.slotPos[this.slot][1] - 15);
            this.animationStep = delta;
            if (this.cooldownTotal > 0) {
                // Scales the step so the full animation spans the full service. For example, a
                // total duration of 1000, a cooldownTotal of 4000 and a delta of 40 give a step of
                // 10.
                this.animationStep = this.sprite.getTotalDuration() * delta / this.cooldownTotal;
            }
            this.sprite.advanceBy(this.animationStep);
            if (this.kind != 4) {
                this.cooldown -= delta;
                // The end of the cooldown ends service and deactivates the item. getAvailableSlot
                // can then offer the item for pickup.
                if (this.cooldown <= 0) {
                    this.active = false;
                    this.cooldown = 0;
                    this.item.deactivate();
                }
            }
        }
        this.tickPopup(delta);
        // power builds up while this kind is on the board until the threshold is reached
		if (this.kind == 5) {
		if (this.jukeboxCharge < 30000) {
			this.jukeboxCharge += delta;
			if (this.jukeboxCharge >= 30000) {
				this.jukeboxReady = true;
				}
   			 }
    		// The reset flag is consumed by the next kind-5 update, which zeroes the charge and
    		// clears jukeboxReady.
    		if (this.jukeboxReset) {
        	this.jukeboxCharge = 0;
       		this.jukeboxReady = false;
       		this.jukeboxReset = false;
   		 }
		}	
		
		
        if (this.isEvolved() && this.hasPartner()) {
            this.partner.update(delta);
        }
    }

    /**
     * The popup stays up until popupTimer reaches 1500, moving up one pixel per tick. The tick
     * that passes the limit still moves it, and the following tick hides it.
     */
    protected final void tickPopup(final int delta) {
        if (this.showScore) {
            if (this.popupTimer >= 1500) {
                this.showScore = false;
                this.popupTimer = 0;
                return;
            }
            this.popupTimer += delta;
            --this.popupY;
        }
    }

    /**
     * The score always gains a flat 10. The streak argument only feeds the global streak total.
     */
    public final void addBonus(final int streak) {
        this.bonusGain = 10;
        GameCore.streakTotal += streak;
        GameCore.streakBonusTotal += this.bonusGain;
        this.score += this.bonusGain;
    }

    /**
     * Adds multiplier * 10 to the score, so 3 adds 30 and the badge shows "x3".
     */
    public final void setMultiplier(final int multiplier) {
        this.bonusBase = multiplier * 10;
        this.score += this.bonusBase;
        this.multiplier = multiplier;
    }

    public final int getCombo() {
        return this.combo;
    }

    /**
     * Kind 5 only shows its text popup and pays nothing. Other kinds pay out only a positive
     * score, and the score itself is not cleared here.
     */
    final void collect() {
        if (this.kind == 5) {
            this.showScore = true;
            this.popupY = -1;
            return;
        }
        if (this.score > 0) {
            // round to the nearest multiple of 5
            this.score = this.score / 5 * 5 + ((this.score % 5 >= 3) ? 5 : 0);
			GameCore.addMoney(this.score);
            this.showScore = true;
            this.popupY = -1;
            Board.clearMessage();
        }
    }

    final int getWidth() {
        return GameCore.sprites[this.slot].getWidth();
    }

    final int getHeight() {
        return GameCore.sprites[this.slot].getHeight();
    }

    public final boolean isEvolved() {
        return this.stage >= 3;
    }

    /**
     * True only for a parent at stage 3 or above, since a partner's own partner field is always
     * null.
     */
    public final boolean hasPartner() {
        return this.stage >= 3 && this.partner != null;
    }

    /**
     * Returns the holder that would receive an incoming item of this category, or null if it is
     * busy. A parent takes category 0 itself and passes other categories to its partner, which
     * takes only category 1.
     */
    public ItemHolder getNeighbor(final int category) {
        if (this.isEvolved()) {
            if (this.hasPartner()) {
                if (category == 0) {
                    if (!this.active && !this.hasItem()) {
                        return this;
                    }
                    return null;
                }
                else {
                    return this.partner.getNeighbor(category);
                }
            }
            else {
                if (!this.active && !this.hasItem() && category == 1) {
                    return this;
                }
                return null;
            }
        }
        else {
            if (!this.active && !this.hasItem()) {
                return this;
            }
            return null;
        }
    }

    /**
     * Returns a holder whose item is out of service and whose next stop is not 7. Kind 4 returns
     * itself whenever it holds an item. A parent falls back to its partner.
     */
    public ItemHolder getAvailableSlot() {
        if (this.kind == 4) {
            if (this.hasItem()) {
                return this;
            }
            return null;
        }
        else {
            if (!this.active && this.hasItem() && this.item.peekStop() != 7) {
                return this;
            }
            if (this.isEvolved() && this.hasPartner()) {
                return this.partner.getAvailableSlot();
            }
            return null;
        }
    }

    /**
     * An unevolved creature behaves like getAvailableSlot. A parent matches the category against
     * its own item first and then against the partner's. The partner itself always returns null
     * here.
     */
    public final ItemHolder findSlotFor(final int category) {
        if (!this.isEvolved()) {
            return this.getAvailableSlot();
        }
        if (this.hasPartner()) {
            if (super.item != null && super.item.getCategory() == category) {
                if (!this.active && this.hasItem()) {
                    return this;
                }
                return null;
            }
            else if (this.partner.item != null && this.partner.kind != -1 && this.partner.item.getCategory() == category) {
                return this.partner.getAvailableSlot();
            }
        }
        return null;
    }

    /**
     * Kind 4 always answers true. An evolved creature answers true only when an out-of-service
     * item of the same category is available on itself or, for a parent, on its partner.
     */
    public final boolean canAccept(final int category) {
        if (this.kind == 4) {
            return true;
        }
        if (!this.isEvolved()) {
            return super.canAccept(category);
        }
        if (this.hasPartner()) {
            if (!this.active && this.hasItem() && super.item.getCategory() == category) {
                return true;
            }
            // getAvailableSlot returns non-null only while the partner holds an item, so the
            // partner's item is present by the time getCategory is read.
            if (this.partner.getAvailableSlot() != null && this.partner.item.getCategory() == category) {
                return true;
            }
            return false;
        }
        else {
            if (this.getAvailableSlot() != null && super.item != null && super.item.getCategory() == category) {
                return true;
            }
            return false;
        }
    }

    public void tick(final int delta) {
        super.tick(delta);
        if (this.isEvolved() && this.hasPartner()) {
            this.partner.tick(delta);
        }
    }

    /**
     * Per-kind and per-stage pixel nudge for drawing the item, stored in offsetX. Because 0 also
     * means not yet computed, a result of 0 is worked out again on every call. Stage 3 with a
     * partner selects the parent's value, while stage 3 without one and any higher stage take the
     * last branch. Kinds 5 and above get 0.
     */
    private int computeOffsetX() {
        this.tmpOffsetX = 0;
        if (this.offsetX != 0) {
            this.tmpOffsetX = this.offsetX;
        }
        else if (this.kind == 0) {
            if (this.stage == 0) {
                this.tmpOffsetX = 5;
            }
            else if (this.stage == 1) {
                this.tmpOffsetX = 3;
            }
            else if (this.stage == 2) {
                this.tmpOffsetX = 5;
            }
            else if (this.stage == 3 && this.hasPartner()) {
                this.tmpOffsetX = -14;
            }
            else {
                this.tmpOffsetX = 12;
            }
        }
        else if (this.kind == 1) {
            if (this.stage == 0) {
                this.tmpOffsetX = 0;
            }
            else if (this.stage == 1) {
                this.tmpOffsetX = 4;
            }
            else if (this.stage == 2) {
                this.tmpOffsetX = -1;
            }
            else if (this.stage == 3 && this.hasPartner()) {
                this.tmpOffsetX = -8;
            }
            else {
                this.tmpOffsetX = 7;
            }
        }
        else if (this.kind == 2) {
            if (this.stage == 0) {
                this.tmpOffsetX = 4;
            }
            else if (this.stage == 1) {
                this.tmpOffsetX = 3;
            }
            else if (this.stage == 2) {
                this.tmpOffsetX = -1;
            }
            else if (this.stage == 3 && this.hasPartner()) {
                this.tmpOffsetX = -9;
            }
            else {
                this.tmpOffsetX = 8;
            }
        }
        else if (this.kind == 4) {
            this.tmpOffsetX = -3;
        }
        else if (this.kind == 3) {
            this.tmpOffsetX = -5;
        }
        this.offsetX = this.tmpOffsetX;
        return this.tmpOffsetX;
    }

    /**
     * Vertical counterpart of computeOffsetX, with the same caching rule and branch order. For
     * example, kind 2 at stage 0 gives 6.
     */
    private int computeOffsetY() {
        this.tmpOffsetY = 0;
        if (this.offsetY != 0) {
            this.tmpOffsetY = this.offsetY;
        }
        else if (this.kind == 0) {
            if (this.stage == 0) {
                this.tmpOffsetY = 3;
            }
            else if (this.stage == 1) {
                this.tmpOffsetY = 4;
            }
            else if (this.stage == 2) {
                this.tmpOffsetY = 5;
            }
            else if (this.stage == 3 && this.hasPartner()) {
                this.tmpOffsetY = 2;
            }
            else {
                this.tmpOffsetY = 2;
            }
        }
        else if (this.kind == 1) {
            if (this.stage == 0) {
                this.tmpOffsetY = 4;
            }
            else if (this.stage == 1) {
                this.tmpOffsetY = 5;
            }
            else if (this.stage == 2) {
                this.tmpOffsetY = 4;
            }
            else if (this.stage == 3 && this.hasPartner()) {
                this.tmpOffsetY = 4;
            }
            else {
                this.tmpOffsetY = 4;
            }
        }
        else if (this.kind == 2) {
            if (this.stage == 0) {
                this.tmpOffsetY = 6;
            }
            else if (this.stage == 1) {
                this.tmpOffsetY = 2;
            }
            else if (this.stage == 2) {
                this.tmpOffsetY = 4;
            }
            else if (this.stage == 3 && this.hasPartner()) {
                this.tmpOffsetY = 4;
            }
            else {
                this.tmpOffsetY = 4;
            }
        }
        else if (this.kind == 4) {
            this.tmpOffsetY = -2;
        }
        else if (this.kind == 3) {
            this.tmpOffsetY = -3;
        }
        this.offsetY = this.tmpOffsetY;
        return this.tmpOffsetY;
    }
}
