/**
 * Holds at most one Unit. setItem refuses when full, detaches the unit from its previous holder
 * and attaches it here. tick counts a unit whose count has reached zero as done on one call; a
 * later call releases it to Board's pool, removes it and records a lost pet.
 */
class ItemHolder {
	Unit item;

	public Unit getItem() {
		return item;
	}

	public boolean hasItem() {
		if (item != null) {
			return true;
		}
		return false;
	}

	public boolean setItem(Unit item) {
		if (this.item != null) {
			return false;
		}
		this.item = item;
		// Take the item away from its previous holder first.
		if (this.item.getHolder() != null) {
			this.item.getHolder().clearItem();
		}
		this.item.attach(this);
		return true;
	}

	public boolean removeItem() {
		if (item == null) {
			return false;
		}
		clearItem();
		return true;
	}

	public boolean canAccept(int category) {
		return true;
	}

	private void clearItem() {
		if (item != null) {
			item.detach();
			item = null;
		}
	}

	public void tick(int delta) {
		if (item != null) {
			if (item.getCount() <= 0) {
				if (item.isDone()) {
					Board.releasePet(item);
					removeItem();
					GameCore.countLostPet();
					return;
				}
				item.markDone();
			}
			item.tick(delta);
		}
	}
}
