import javax.microedition.lcdui.Graphics;

/**
 * An actor of the game: the player (category 0), the actors of a level (11 enemy, 3 pickup, 2 goal) and
 * screen animations. Positions are world pixels; posX is the centre, posY the bottom of a 16x16 body.
 * Level records (level chunk 0): type, category, x, y, id, hit points or reward row (see readHeader/applyParams).
 */
final class Actor
{
	// actor type -> sprite sheet (group 1 chunk) it needs
	static final int typeFlagSlots[] = { 0, 1, 2, 3 };
	static final int damageTable[] = { 20 };
	static Actor pool[];
	static int poolCount;
	static Graphics canvasGraphics;
	static Actor popup, current, focusActor, bossActor, mountActor, selected, selection, spawned;
	static Actor trackedFirst, trackedSecond, trackedThird, trackedFourth;
	static boolean altDisplay, popupModal, lowCamera, cameraLocked, cameraLockActive, slowMotion, stageCleared, targetSet, trackingActive;
	static int levelTimer, speedScale, savedState, pathIndexA, pathIndexB, pathTarget, trackedCount, trackedIndex;
	static int pathA[], pathB[];
	static byte sharedData[];

	// where an actor's prompt (overlay) is shown: with the actor while moving, else at x, y
	static final class Target { int x, y; boolean moving; }

	int posX, posY, velocityX, velocityY, accelerationX, accelerationY, anchorX, anchorY;
	int actorType, category, kind, id, groupId, slot, poolIndex, phase, mode, state, flags, stateFlag, timer;
	int hp, maxHp, stunTime, reactionType, pendingValue, timeout, scoreA, scoreB, keyValue, aimLevel;
	int colorIndex, zoneMode, gaugeValue, gaugeMax, depth;
	int actionId, animationId, frameIndex, frameCount, repeatCount, animTimer;
	boolean facingLeft, flipped, visible = true;
	int bounds[] = new int[4], hitbox[] = new int[4], bodyBounds[] = new int[4], zoneBounds[];
	SpriteAtlas sprite;
	Actor animation, linkedActor, partner, grabbedActor, target, attached, overlay, trail;
	final Target cameraTarget = new Target();

	static void reset()
	{
		pool = new Actor[8];
		resetAll();
	}

	static Actor obtain(int kind)
	{
		Actor actor = new Actor();
		actor.kind = kind;
		if(poolCount < pool.length) pool[poolCount++] = actor;
		return actor;
	}

	static void resetPool()
	{
		while(poolCount > 0) pool[--poolCount].release();
	}

	static void resetAll()
	{
		popup = current = focusActor = bossActor = mountActor = selected = selection = spawned = null;
		stageCleared = false;
	}

	static void clearAll()
	{
		resetPool();
		resetAll();
	}

	// energy at which the HUD gauge blinks: full
	static int getMaxCount()
	{
		return GameCanvas.maxEnergyCap();
	}

	static boolean hasPopup() { return popup != null; }

	static boolean hasCurrent() { return current != null; }

	static boolean isBusy() { return trackingActive; }

	static boolean containsId(int ids[], int id)
	{
		for(int i = 0; i < ids.length; i++) if(ids[i] == id) return true;
		return false;
	}

	// script command 106: actor id gets a state and an action
	static void applyState(short id, byte newState, int action)
	{
		Actor actor = GameCanvas.findItem(id);
		if(actor != null)
		{
			actor.state = newState;
			actor.setAction(action);
		}
	}

	// health bars of the listed actors, over the world
	static void drawAll(Graphics g)
	{
		for(int i = 0; i < GameCanvas.activeCount; i++)
		{
			if(GameCanvas.activeList[i] != null && GameCanvas.activeList[i].isActive()) GameCanvas.drawHealthBar(GameCanvas.activeList[i]);
		}
	}

	// a bar centred on x: back colour, then value/max of it in the fill colour
	static void drawBar(Graphics g, int value, int max, int x, int y, int width, int height, int back, int fill)
	{
		x -= width >> 1;
		g.setColor(back);
		g.fillRect(x, y, width, height);
		g.setColor(fill);
		g.fillRect(x + 1, y + 1, (width - 2) * value / max, height - 2);
	}

	static int cell(int v) { return v < 0 ? -1 : v / 24; }

	static boolean solid(int x, int y) { return GameCanvas.getTile(cell(x), cell(y)) >= 12; }

	// level record: params[0] type, [1] category, [2] x, [3] y (kept or replaced by a saved state)
	void readHeader(short params[])
	{
		actorType = params[0];
		category = kind = params[1];
		posX = params[2];
		posY = params[3];
	}

	// level record: params[4] id, [5] hit points (enemy, 0 -> 3) or reward row (pickup)
	void applyParams(short params[])
	{
		id = groupId = params[4];
		hp = maxHp = category == 11 && params[5] == 0 ? 3 : params[5];
		facingLeft = category == 11;
		phase = category == 11 ? 1 : 0;
		depth = category == 0 ? 12 : 11;
		accelerationY = category == 0 || category == 11 ? 1 : 0;
		setAction(category == 11 ? 1 : 0);
		useSheet();
		setPosition(posX, posY);
	}

	// the sheet of the actor's type, once it is loaded
	void useSheet()
	{
		if(sprite == null && actorType >= 0 && actorType < typeFlagSlots.length && GameCanvas.sprites[typeFlagSlots[actorType]] != null)
		{
			sprite = GameCanvas.sprites[typeFlagSlots[actorType]];
			setAnimation(animationId);
		}
	}

	boolean isPersistent() { return category == 11 || category == 3; }

	int getMaxHp() { return maxHp; }

	boolean isRemoved() { return state == 3; }

	boolean isActive() { return state != 3 && visible; }

	boolean isInactive() { return !isActive(); }

	boolean isHidden() { return !visible; }

	boolean isHeld() { return this == GameCanvas.heldActor; }

	void setActive(boolean on) { state = on ? 0 : 2; }

	void deactivate() { state = 2; }

	void trigger()
	{
		stateFlag = 1;
		setAction(1);
	}

	void release()
	{
		state = 3;
		sprite = null;
		frameCount = 0;
		attached = overlay = trail = null;
	}

	void dispose() { release(); }

	// back to idle; drops a prompt
	void resetState()
	{
		stunTime = 0;
		overlay = null;
		setAction(0);
	}

	// a script object of the given type at this actor's position + (dx, dy), left in spawned
	void spawn(int dx, short type, int dy, int depth)
	{
		short params[] = { type, -1, (short)(posX + dx), (short)(posY + dy), 0, 0 };
		spawned = new Actor();
		spawned.readHeader(params);
		spawned.applyParams(params);
		spawned.depth = depth;
	}

	// a prompt animation of sheet shown with this actor (see cameraTarget)
	void setup(int sheet, int category, int anim, int depth)
	{
		overlay = new Actor();
		overlay.sprite = GameCanvas.sprites[sheet];
		overlay.category = overlay.kind = category;
		overlay.depth = depth;
		overlay.setAction(anim);
		cameraTarget.moving = true;
	}

	void moveTo(short x, short y) { setPosition(x, y); }

	void setPosition(int x, int y)
	{
		posX = anchorX = x;
		posY = y;
		box(bounds);
		box(hitbox);
		box(bodyBounds);
	}

	void box(int b[])
	{
		b[0] = posX - 8;
		b[1] = posY - 16;
		b[2] = posX + 8;
		b[3] = posY;
	}

	boolean hits(int left, int top, int right, int bottom)
	{
		return bounds[0] < right && left < bounds[2] && bounds[1] < bottom && top < bounds[3];
	}

	void setAction(int action)
	{
		actionId = action;
		setAnimation(action);
	}

	void act(int action)
	{
		if(actionId != action) setAction(action);
	}

	// plays the animation once (repeatCount 1) from its first cell
	void setAnimation(int anim)
	{
		animation = this;
		animationId = anim;
		frameIndex = animTimer = 0;
		frameCount = sprite == null ? 0 : sprite.cellCount(anim);
		repeatCount = 1;
	}

	// one game frame: a cell stays for its value in frames
	void nextFrame()
	{
		if(frameCount > 0 && ++animTimer >= sprite.cellValue(animationId, frameIndex))
		{
			animTimer = 0;
			frameIndex = (frameIndex + 1) % frameCount;
		}
	}

	boolean isLastFrame() { return frameIndex >= frameCount - 1; }

	boolean update(int frames)
	{
		while(frames-- > 0) nextFrame();
		return isLastFrame();
	}

	// draws a screen animation at (keyValue, aimLevel) + (x, y)
	void step(int x, int y) { drawAt(keyValue + x, aimLevel + y, flipped ? 1 : 0); }

	void drawAt(int x, int y, int at)
	{
		if(sprite != null && frameIndex < frameCount)
		{
			sprite.setPalette(colorIndex);
			sprite.drawCellFlipped(canvasGraphics, animationId, frameIndex, x, y, at, 0, 0);
		}
	}

	void draw(Graphics g)
	{
		canvasGraphics = g;
		if(attached != null) attached.draw(g);
		if(visible) drawAt(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, facingLeft != flipped ? 1 : 0);
		if(overlay != null) overlay.draw(g);
		if(trail != null) trail.draw(g);
	}

	// one frame of behaviour; false once the actor is gone
	boolean update()
	{
		useSheet();
		if(stunTime > 0) stunTime--;
		if(category == 0) control();
		else if(category == 11) walk();
		if(isRemoved()) return false;
		move();
		if(overlay != null) overlay.setPosition(cameraTarget.moving ? posX : cameraTarget.x, cameraTarget.moving ? posY : cameraTarget.y);
		return true;
	}

	// enemy: walks, turns at walls and ledges, dies after its death animation
	void walk()
	{
		if(hp <= 0)
		{
			velocityX = 0;
			if(isLastFrame()) GameCanvas.removeActor(this);
			return;
		}
		int front = facingLeft ? posX - 9 : posX + 8;
		if(solid(front, posY - 1) || !solid(front, posY)) facingLeft = !facingLeft;
		velocityX = stunTime > 0 ? 0 : facingLeft ? -1 : 1;
		act(stunTime > 0 ? 4 : 1);
	}

	// player: 4/6 walk, 2 jump, 5 attack; touches enemies, pickups and the goal
	void control()
	{
		boolean ground = solid(posX - 8, posY) || solid(posX + 7, posY);
		if(GameCanvas.itemCounts[8] <= 0)
		{
			velocityX = 0;
			if(actionId != 60)
			{
				setAction(60);
				flags |= 0x200;
			}
			else if(isLastFrame()) GameCanvas.changeScreen(16);
			return;
		}
		if(state == 4 && isLastFrame()) state = 0;
		if(stunTime == 0)
		{
			velocityX = GameCanvas.isKeyLatched(4112) ? -3 : GameCanvas.isKeyLatched(8256) ? 3 : 0;
			if(velocityX != 0) facingLeft = velocityX < 0;
			if(ground && GameCanvas.isKeyHeld(16388)) velocityY = -12;
			if(state != 4 && GameCanvas.isKeyHeld(65568))
			{
				state = 4;
				setAction(3);
			}
		}
		for(int i = 0; i < GameCanvas.activeCount; i++)
		{
			Actor other = GameCanvas.activeList[i];
			if(other == null || other.isRemoved()) continue;
			if(other.category == 11 && other.hp > 0)
			{
				if(state == 4 && other.stunTime == 0 && other.hits(facingLeft ? posX - 32 : posX, posY - 16, facingLeft ? posX : posX + 32, posY))
				{
					other.stunTime = 10;
					if(--other.hp <= 0) other.setAction(60);
				}
				else if(stunTime == 0 && (flags & 0x200) == 0 && other.hits(bounds[0], bounds[1], bounds[2], bounds[3]))
				{
					GameCanvas.itemCounts[8] -= damageTable[0];
					stunTime = 10;
					velocityX = other.posX < posX ? 3 : -3;
					velocityY = -6;
					other.facingLeft = other.posX < posX;
				}
			}
			else if(other.category == 3 && other.hits(bounds[0], bounds[1], bounds[2], bounds[3]))
			{
				GameCanvas.applyReward(other.hp);
				GameCanvas.removeActor(other);
			}
			else if(other.category == 2 && other.hits(bounds[0], bounds[1], bounds[2], bounds[3]))
			{
				stageCleared = true;
				GameCanvas.changeScreen(13);
				return;
			}
		}
		act(state == 4 ? 3 : stunTime > 0 ? 4 : !ground ? 2 : velocityX != 0 ? 1 : 0);
	}

	// velocity and gravity, stopped by solid map cells (>= 12)
	void move()
	{
		velocityX += accelerationX;
		velocityY += accelerationY;
		if(velocityY > 12) velocityY = 12;
		int x = posX + velocityX;
		if(velocityX < 0 && (solid(x - 8, posY - 1) || solid(x - 8, posY - 16)))
		{
			x = (cell(x - 8) + 1) * 24 + 8;
			velocityX = 0;
		}
		else if(velocityX > 0 && (solid(x + 7, posY - 1) || solid(x + 7, posY - 16)))
		{
			x = cell(x + 7) * 24 - 8;
			velocityX = 0;
		}
		int y = posY + velocityY;
		if(velocityY > 0 && (solid(x - 8, y - 1) || solid(x + 7, y - 1)))
		{
			y = cell(y - 1) * 24;
			velocityY = 0;
		}
		else if(velocityY < 0 && (solid(x - 8, y - 16) || solid(x + 7, y - 16)))
		{
			y = (cell(y - 16) + 1) * 24 + 16;
			velocityY = 0;
		}
		setPosition(x, y);
	}
}
