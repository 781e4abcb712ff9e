import javax.microedition.lcdui.Graphics;

/**
 * A board slot that holds one item at a time and runs a cooldown while it works it. Once stage
 * reaches 3 the creature counts as evolved and splits into two halves: this one takes items of
 * type 0 and its partner takes type 1.
 */
public class Creature extends ItemHolder {
    int kind = -1;
    int lastOwner = -1;
    int stage = 0;
    int maxStage = 0;
    public int cooldown;
    private int cooldownTotal;
    boolean active;
	private int combo = 1;
    private boolean ready;
    public int score;
    private SpriteAnimator sprite;
    private static GameCore icon;
    private int lane;
    private static GameCore boostIcon;
    private static GameCore slowIcon;
    private static GameCore hitIcon;
    private static GameCore missIcon;
    private boolean boosted;
    private boolean slowed;
    private int flashTimer = 0;
    public boolean showScore = false;
    private int multiplier = 0;
	public static boolean ultimateReady = false;
	public static int totalPower = 0;
	public static boolean powerReset =false;
    public Creature partner;
    private int offsetX;
    private int offsetY;
    private int damagePercent = 0;
    private int damage = 0;
    private boolean attacking = false;
    private int popupY = -1;
    private int iconX = 0;
    private int iconY = 0;
    private int anchorX;
    private int laneX = 0;
    private int drainAmount = 0;
    private int speed;
    private int bonusGain;
    private int bonusBase = 0;
    private int tmpOffsetX;
    private int tmpOffsetY;

    public final void clearItem() {
        loadAssets(true);
    }

    /**
     * Icons are static and shared by every creature, so they are loaded only once. The partner is
     * built with createPartner false, so the chain stops at one partner and never recurses.
     */
    private void loadAssets(final boolean createPartner) {
        if (icon == null) {
            icon = new GameCore(GameCore.loadBytes(33554912));
        }
        this.sprite = new SpriteAnimator();
        GameCore.loadSection(2, 0);
        this.sprite.setGroup(2);
        if (boostIcon == null) {
            boostIcon = new GameCore(GameCore.loadBytes(570819059));
            slowIcon = new GameCore(GameCore.loadBytes(570819087));
        }
        if (hitIcon == null) {
            hitIcon = new GameCore(GameCore.loadBytes(570819086));
            missIcon = new GameCore(GameCore.loadBytes(570819027));
        }
        if (createPartner) {
            (this.partner = new Creature()).loadAssets(false);
        }
    }

    public final void spawn(final int n, final int lane, final int n2) {
        this.spawnAt(n, lane, n2, false);
    }

    /**
     * The boosted flag here only marks a call made from the evolved parent to its partner. The
     * field itself is cleared first and set again from the branch below.
     */
    private void spawnAt(final int kind, final int lane, final int stage, final boolean boosted) {
        this.resetState();
        this.kind = kind;
        this.lane = lane;
        this.stage = stage;
        this.boosted = false;
        this.slowed = false;
        this.maxStage = Board.pathKind[this.lane];
        // An evolved creature sets up its partner in the same lane and stage. The parent shows the
        // slow icon and the partner shows the boost icon.
        if (this.isEvolved()) {
            if (!boosted) {
                this.partner.spawnAt(this.kind, this.lane, this.stage, true);
                this.slowed = true;
            }
            else {
                this.boosted = true;
            }
        }
        // Spawning kind 3 sets the board-wide finished flag, which later lets a full item be
        // tagged with slot 3 in setItem.
        if (kind == 3) {
            Board.finished = true;
        }
        this.sprite.setOffset(Board.slotPos[lane][0], Board.slotPos[lane][1]);
    }

    public final void resetState() {
        this.kind = -1;
        if (this.item != null) {
            this.item = null;
        }
        this.lastOwner = -1;
        this.cooldown = 0;
        this.cooldownTotal = 0;
        this.active = false;
        this.combo = 1;
		this.score = 0;
        this.flashTimer = 0;
        this.showScore = false;
        this.multiplier = 1;
        this.boosted = false;
        this.slowed = false;
        this.offsetX = 0;
        this.offsetY = 0;
        // The partner's fields are cleared here by hand, because calling resetState on it would
        // not touch its stage or kind chain in the same way.
        if (this.hasPartner()) {
            ((Creature)this.partner).kind = -1;
            if (((ItemHolder)this.partner).item != null) {
                ((ItemHolder)this.partner).item = null;
            }
            this.partner.lastOwner = -1;
            ((Creature)this.partner).cooldown = 0;
            this.partner.cooldownTotal = 0;
            this.partner.active = false;
            ((Creature)this.partner).combo = 1;
            this.partner.score = 0;
            this.partner.flashTimer = 0;
            this.partner.showScore = false;
            this.partner.multiplier = 1;
            this.partner.boosted = false;
            this.partner.slowed = false;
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
     * A stage above maxStage is ignored. Moving up to stage 3 or beyond for the first time brings
     * in the partner.
     */
    public final void upgradeTo(int stage) {
        if (stage <= this.maxStage) {
            if (stage > this.stage && stage >= 3 && this.stage < 3) {
                this.slowed = true;
                this.boosted = false;
                this.partner.spawnAt(this.kind, this.lane, stage, true);
                // A type-1 item already in work belongs to the partner once the creature evolves.
                // The cooldown, combo, score and animation frame move across with it so the work
                // carries on without a break, and then this half is cleared.
                if (this.hasItem() && ((ItemHolder)this).item.getType() == 1) {
                    final Creature creature = this;
                    creature.partner.lastOwner = creature.lastOwner;
                    ((Creature)creature.partner).cooldown = creature.cooldown;
                    creature.partner.cooldownTotal = creature.cooldownTotal;
                    creature.partner.active = creature.active;
                    ((Creature)creature.partner).combo = creature.combo;
                    creature.partner.score = creature.score;
                    creature.partner.score = creature.score;
                    creature.partner.flashTimer = creature.flashTimer;
                    creature.partner.showScore = creature.showScore;
                    creature.partner.multiplier = creature.multiplier;
                    creature.partner.boosted = true;
                    creature.partner.slowed = false;
                    creature.slowed = true;
                    creature.boosted = false;
                    // The frame is read before the partner starts playing, so the partner picks up
                    // at the same point in the animation.
                    final int frame = creature.sprite.getFrame();
                    creature.partner.sprite.play(0, true, 0);
                    creature.partner.sprite.seekTo(frame);
                    creature.partner.ready = creature.ready;
                    ((ItemHolder)creature.partner).item = ((ItemHolder)creature).item;
                    ((ItemHolder)creature).item = null;
                    creature.lastOwner = -1;
                    creature.cooldown = 0;
                    creature.active = false;
                    creature.combo = 1;
                    creature.score = 0;
                    creature.flashTimer = 0;
                    creature.showScore = false;
                    creature.multiplier = 1;
                    creature.sprite.reverse();
                }
            }
            this.stage = stage;
            this.offsetX = 0;
            this.offsetY = 0;
        }
    }

    /**
     * Returns 0 at the top stage, and for kinds 6 and up, which have no cost row. Otherwise it
     * gives the cost of the next stage.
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
     * Evolved routing works like this: the half with a partner keeps type 0 and passes every other
     * type on to the partner, while the partner half takes only type 1. Any rejection returns
     * false before any state has changed.
     */
    public boolean setItem(final Unit item) {
        if (this.isEvolved()) {
            if (this.hasPartner()) {
                if (item.getType() != 0) {
                    return this.partner.setItem(item);
                }
                if (!super.setItem(item)) {
                    return false;
                }
            }
            else {
                if (item.getType() != 1) {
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
        // If the item's next slot names a different kind, the item is parked and marked not ready.
        // Kind 4 accepts any item.
        if (item.popSlot() != this.kind && this.kind != 4) {
            this.ready = false;
        }
        else {
            this.active = true;
            this.attacking = false;
            if (this.kind == 0 || this.kind == 1 || this.kind == 2 || this.kind == 3) {
                this.attacking = true;
            }
            if (this.attacking) {
                this.sprite.play(0, true, 0);
            }
            this.score = 0;
            if (this.kind == 4) {
                ((ItemHolder)this).item.setInterval(3);
            }
            else {
                final Creature creature = this;
                creature.speed = GameCore.levelBaseY;
                // The speed bonus scales with how full the item is. For example, with levelBaseY
                // 100, count 3 and maxCount 6, the bonus is 50.
                creature.speed = creature.speed * ((ItemHolder)creature).item.getCount() / Unit.maxCount;
                creature.score += creature.speed;
                final Creature creature2 = this;
                int n;
                if (creature2.kind < 6) {
                    creature2.damagePercent = 100;
                    if (((ItemHolder)creature2).item != null) {
                        creature2.damagePercent = GameCore.tfValues[((ItemHolder)creature2).item.type];
                    }
                    // The cooldown is the base time for this kind and stage, scaled by the item
                    // type's percentage. For example, 2000 at 80% gives 1600. While music 1 plays,
                    // a fifth is taken off, so 1600 becomes 1280.
                    creature2.damage = GameCore.grid[creature2.kind][creature2.stage] * creature2.damagePercent / 100;
                    if (GameCore.activeMusicId == 1) {
                        creature2.damage -= creature2.damage / 5;
                    }
                    n = creature2.damage;
                }
                else {
                    n = 5000;
                }
                this.cooldownTotal = (this.cooldown = n);
                // Kind 7 does not raise the item's count.
                if (this.kind != 7) {
                    final Unit item2 = ((ItemHolder)this).item;
                    item2.setCount(item2.getCount() + 1);
                }
                if (!this.isEvolved()) {
                    if (((ItemHolder)this).item.getType() == 0) {
                        this.boosted = false;
                        this.slowed = true;
                    }
                    else {
                        this.boosted = true;
                        this.slowed = false;
                    }
                }
                // Feeding the same item type twice in a row raises the combo. Any other type
                // resets both the combo and the multiplier.
                if (this.lastOwner == ((ItemHolder)this).item.getType()) {
                    ++this.combo;
                    GameCore.enterState(128);
                }
                else {
					this.combo = 1;
                    this.multiplier = 1;
                }
            }
            this.ready = true;
            this.lastOwner = ((ItemHolder)this).item.getType();
            if (this.kind != 4) {
                ((ItemHolder)this).item.clearSlots();
            }
            ((ItemHolder)this).item.activate();
            // An item with an empty route is given its next stop: slot 3 once, after the board is
            // finished and the item is full, and slot 7 otherwise. The finished flag stops slot 3
            // from being given a second time.
            if (item.popSlot() == -1) {
                if (Board.finished && !item.finished && ((ItemHolder)this).item.getCount() >= Unit.maxCount) {
                    item.pushSlot(3);
                    item.finished = true;
                }
                else {
                    item.pushSlot(7);
                }
            }
        }
        return true;
    }

    /**
     * Kind 4 set a 3-tick interval on the item, so it restores interval 1 and clears the item's
     * flags before it lets the item go.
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

    public void drawSelf(final Graphics graphics, int n, int y) {
        if (this.hasItem() && !this.active) {
            if (this.ready) {
                Creature.hitIcon.drawAnchored(graphics, this.anchorX, Board.slotPos[this.lane][1] - 15, 3);
            }
            else {
                Creature.missIcon.drawAnchored(graphics, this.anchorX, Board.slotPos[this.lane][1] - 15, 3);
            }
        }
        // Only a stage-3-or-above creature that has no partner object is shifted right by 2
        // pixels.
        if (this.isEvolved() && !this.hasPartner() && (this.stage >= 3 && this.partner == null)) {
            n += 2;
        }
        if (super.item != null) {
            if (!super.item.active || this.kind == 4 || this.kind == 3) {
                super.item.drawAt(graphics, n + this.computeOffsetX(), y + this.computeOffsetY());
            }
            if (super.item.active && this.kind != 4 && this.kind != 3) {
                super.item.drawSlots(graphics, n + this.computeOffsetX(), y + this.computeOffsetY(), true);
                super.item.drawCount(graphics, n + this.computeOffsetX(), y + this.computeOffsetY());
                Creature.icon.drawAnchored(graphics, n, y, 3);
            }
            if (super.item.active && this.kind != 4) {
                this.sprite.draw(graphics);
            }
        }
        this.iconX = GameCore.sprites[this.lane].getWidth2() / 2 - 2;
        this.iconY = GameCore.sprites[this.lane].getHeight2() / 2;
        if (this.isEvolved()) {
            if (this.hasPartner()) {
                this.iconX = this.iconX;
            }
            else {
                // This negates iconX, putting the partner's badge on the other side of the slot.
                this.iconX -= this.iconX << 1;
            }
        }
        if (this.boosted) {
            Creature.boostIcon.drawAnchored(graphics, n - this.iconX, y + this.iconY, 33);
        }
        else if (this.slowed) {
            Creature.slowIcon.drawAnchored(graphics, n - this.iconX, y + this.iconY, 33);
        }
        if (this.multiplier > 1) {
            GameCore.labelRenderer.drawString(graphics, new StringBuffer().append("x").append(this.multiplier).toString(), n - this.iconX, y + this.iconY - Creature.boostIcon.getHeight2(), 33);
        }
        if (this.isEvolved() && this.hasPartner()) {
            this.partner.drawSelf(graphics, n, y);
        }
    }

    public void drawScorePopup(final Graphics graphics, final int n, final int n2) {
        if (this.showScore) {
            if (this.popupY < 0) {
                this.popupY = n2;
            }
            if (this.kind == 5) {
                final String text = GameCore.loadString(570360364);
                GameCore.labelRenderer.drawString(graphics, text, n + 0, this.popupY + 0, 3);
            }
            else {
                GameCore.labelRenderer.drawString(graphics, new StringBuffer().append("+").append(this.score).toString(), GameCore.min(n, GameCore.screenWidth - 20), this.popupY, 3);
            }
        }
    }

    void update(final int n) {
        this.laneX = Board.slotPos[this.lane][0];
        this.anchorX = this.laneX;
        if (this.isEvolved()) {
            if (this.hasPartner()) {
                this.laneX -= 10;
                this.anchorX -= 30;
            }
            else {
                this.laneX += 10;
                this.anchorX += 30;
            }
        }
        else {
            this.anchorX += 20;
        }
        // The animation is stretched to fit the cooldown. For example, a 1000 ms animation with a
        // 4000 ms cooldown advances 250 per 1000 ms tick, so both end together.
        if (this.active && this.kind != 4) {
            this.sprite.setOffset(this.anchorX, Board.slotPos[this.lane][1] - 15);
            this.drainAmount = n;
            if (this.cooldownTotal > 0) {
                this.drainAmount = this.sprite.getTotalDuration() * n / this.cooldownTotal;
            }
            this.sprite.advanceBy(this.drainAmount);
            if (this.kind != 4) {
                this.cooldown -= n;
                if (this.cooldown <= 0) {
                    this.active = false;
                    this.cooldown = 0;
                    ((ItemHolder)this).item.deactivate();
                }
            }
        }
        this.tickFlash(n);
        // power builds up while this kind is on the board until the threshold is reached
		if (this.kind == 5) {
		// The counter is static and shared, so every kind-5 creature adds to the same 30000
		// threshold. A reset that is requested is applied only on a kind-5 update.
		if (this.totalPower < 30000) {
			this.totalPower += n;
			if (this.totalPower >= 30000) {
				this.ultimateReady = true;
				}
   			 }
    		if (this.powerReset) {
        	this.totalPower = 0;
       		this.ultimateReady = false;
       		this.powerReset = false;
   		 }
		}	
		
		
        if (this.isEvolved() && this.hasPartner()) {
            this.partner.update(n);
        }
    }

    /**
     * The score popup stays for about 1500 ms and rises one pixel each tick.
     */
    protected final void tickFlash(final int n) {
        if (this.showScore) {
            if (this.flashTimer >= 1500) {
                this.showScore = false;
                this.flashTimer = 0;
                return;
            }
            this.flashTimer += n;
            --this.popupY;
        }
    }

    public final void addBonus(final int n) {
        this.bonusGain = 10;
        GameCore.cameraY += n;
        GameCore.cameraX += this.bonusGain;
        this.score += this.bonusGain;
    }

    public final void setMultiplier(final int n) {
        this.bonusBase = n * 10;
        this.score += this.bonusBase;
        this.multiplier = n;
    }

    public final int getCombo() {
        return this.combo;
    }

    final void collect() {
        if (this.kind == 5) {
            this.showScore = true;
            this.popupY = -1;
            return;
        }
        if (this.score > 0) {
            // round to the nearest multiple of 5
            this.score = this.score / 5 * 5 + ((this.score % 5 >= 3) ? 5 : 0);
			GameCore.shiftScroll(this.score);
            this.showScore = true;
            this.popupY = -1;
            Board.clearMessage();
        }
    }

    final int getWidth() {
        return GameCore.sprites[this.lane].getWidth2();
    }

    final int getHeight() {
        return GameCore.sprites[this.lane].getHeight2();
    }

    public final boolean isEvolved() {
        return this.stage >= 3;
    }

    public final boolean hasPartner() {
        return this.stage >= 3 && this.partner != null;
    }

    /**
     * Index 0 asks about this half and any other index asks about the partner. A half without a
     * partner answers only to index 1, and only when it is empty and idle.
     */
    public ItemHolder getNeighbor(final int n) {
        if (this.isEvolved()) {
            if (this.hasPartner()) {
                if (n == 0) {
                    if (!this.active && !this.hasItem()) {
                        return this;
                    }
                    return null;
                }
                else {
                    return this.partner.getNeighbor(n);
                }
            }
            else {
                if (!this.active && !this.hasItem() && n == 1) {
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

    public ItemHolder getAvailableSlot() {
        if (this.kind == 4) {
            if (this.hasItem()) {
                return this;
            }
            return null;
        }
        else {
            // An idle item whose next slot is not 7 is ready to be picked up. Otherwise the
            // partner is asked.
            if (!this.active && this.hasItem() && ((ItemHolder)this).item.popSlot() != 7) {
                return this;
            }
            if (this.isEvolved() && this.hasPartner()) {
                return this.partner.getAvailableSlot();
            }
            return null;
        }
    }

    public final ItemHolder findSlotFor(final int n) {
        if (!this.isEvolved()) {
            return this.getAvailableSlot();
        }
        if (this.hasPartner()) {
            if (super.item != null && super.item.getType() == n) {
                if (!this.active && this.hasItem()) {
                    return this;
                }
                return null;
            }
            else if (((ItemHolder)this.partner).item != null && ((Creature)this.partner).kind != -1 && ((ItemHolder)this.partner).item.getType() == n) {
                return this.partner.getAvailableSlot();
            }
        }
        return null;
    }

    public final boolean canAccept(final int n) {
        if (this.kind == 4) {
            return true;
        }
        if (!this.isEvolved()) {
            return super.canAccept(n);
        }
        if (this.hasPartner()) {
            if (!this.active && this.hasItem() && super.item.getType() == n) {
                return true;
            }
            if (this.partner.getAvailableSlot() != null && ((ItemHolder)this.partner).item.getType() == n) {
                return true;
            }
            return false;
        }
        else {
            if (this.getAvailableSlot() != null && super.item != null && super.item.getType() == n) {
                return true;
            }
            return false;
        }
    }

    public void tick(final int n) {
        super.tick(n);
        if (this.isEvolved() && this.hasPartner()) {
            this.partner.tick(n);
        }
    }

    /**
     * The offset is computed once and cached in offsetX. Because 0 counts as not yet set, a kind
     * whose offset comes out as 0 is computed again on every call. resetState and upgradeTo clear
     * the cache.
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
