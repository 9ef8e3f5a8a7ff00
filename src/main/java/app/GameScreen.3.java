package app;

import app.controllers.CameraController;
import app.controllers.GameController;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transformable;
import javax.microedition.media.Player;

public final class GameScreen {

	public GameController	controller;
	public CameraController cameraController;

	public boolean paused = false;
	public boolean musicOn;

	public static byte[] counters;
	public static byte[] cardLayout;
	public static byte[] scratchBuffer;

	public byte	 count;
	public byte	 count2;

	public Channel[]		slots;
	public static AttackInfo[]	 cardTypes;

	public static AttackInfo current = null;

	public byte	 anchor;
	public byte	 secondIndex;

	public int		 activeSlot = -1;
	public long	 lastInputTime;
	public static long[][] frameTable;
	public Player		 players[];

	public boolean	 defaultLoaded;

	/**
	 * Advances both active slots first so their visibility and screens are current before any node
	 * is positioned. If anchor equals secondIndex, that slot is updated and drawn twice per frame.
	 */
	public void drawScene(Graphics graphics){
		this.slots[this.anchor].update();
		this.slots[this.secondIndex].update();

		int i;

		// Markers are placed before the slot screens. renderScene runs last, so it sees every node
		// already moved this frame.
		for(i = 0; i < this.controller.markerCount; i++)
			this.updateNode(this.controller.markers[i]);

		// The second slot's screen is placed before the anchor's. A hidden slot keeps its last
		// transform because it is skipped, not reset.
		if(this.slots[this.secondIndex].visible)
			this.updateNode(this.slots[this.secondIndex].screen);
		if (this.slots[anchor].visible) {
			this.updateNode(this.slots[this.anchor].screen);
		}
		this.renderScene(graphics);
	}

	/**
	 * Moves one node for the current frame. A null screen is ignored, so callers may pass empty
	 * marker or slot entries. screen.animationSet and screen.animationState must both be valid
	 * indices into frameTable.
	 */
	public void updateNode(Screen screen) {
		if (screen != null) {
			long frame = frameTable[screen.animationSet][screen.animationState];
			// setKey is called only when the key differs, so an unchanged state keeps the animator
			// where it is rather than re-keying it every frame.
			if(frame != screen.animator.currentKey)
				screen.animator.setKey(frame);
			screen.animator.update();
			// A free node takes its own position. An attached node takes the position of whichever
			// of units 0 or 1 owns that screen.
			if(!screen.attached)
				((Transformable)screen.object3d).setTranslation(screen.position[0], screen.position[1], screen.position[2]);
			else{
				// attached nodes follow the position of the unit that owns them
				for (int i = 0; i < 2; i++) {
					// Only the first two units are checked. An attached screen owned by neither
					// keeps its previous translation.
					if(screen == this.controller.units[i].screen)
						((Transformable)screen.object3d).setTranslation(controller.units[i].position[0], controller.units[i].position[1], controller.units[i].position[2]);
				}
			}
		}
	}

	/**
	 * Builds the 30 attack records. Each index is written in two passes: stats first, then
	 * placement offsets. An index that neither pass names (14 is one) keeps only the zeroed
	 * defaults from the loop.
	 */
	public void initRecords() {
		cardTypes = new AttackInfo[30];
		for (int i = 0; i < 30; i++) {
			cardTypes[i] = new AttackInfo();
			// current is a shared static that is reassigned throughout. When this method returns
			// it still points at cardTypes[23], the last record written.
			current = cardTypes[i];
			// All six offsets start at zero, so a record that sets only some of them, such as
			// cardTypes[16] with X2 and Z2, has zeros for the rest.
			current.offsetY2 = 0;
			current.offsetX2 = 0;
			current.offsetZ2 = 0;
			current.offsetZ1 = 0;
			current.offsetY1 = 0;
			current.offsetX1 = 0;
		}

		current = cardTypes[0];
		current.category = 7;
		current.tier = 1;
		current.power = 20;
		current.accuracy = 0;
		current.chance = 0;
		current.cost = 5;
		current.targetSlot = 0;
		current.melee = true;
		current.effect = 0;
		current.minHits = 2;
		current.maxHits = 3;
		current.startAnimation = 69432441323552L;
		current.endAnimation = 70686571774151L;
		current.soundIndex = 2;

		current = cardTypes[1];
		current.category = 7;
		current.tier = 2;
		current.power = 30;
		current.accuracy = 0;
		current.chance = 10;
		current.cost = 5;
		current.targetSlot = 0;
		current.melee = false;
		current.minHits = 0;
		current.maxHits = 5;
		current.startAnimation = 65674344938719L;
		current.endAnimation = 67108864015708L;
		current.soundIndex = 2;

		current = cardTypes[2];
		current.category = 6;
		current.tier = 1;
		current.power = 30;
		current.accuracy = 15;
		current.chance = 75;
		current.cost = 15;
		// A targetSlot of -1 is used by every record except 0 and 1, which use slot 0.
		current.targetSlot = -1;
		current.melee = false;
		current.startAnimation = 239264038181443L;
		current.endAnimation = 67108864015708L;
		current.soundIndex = 0;

		current = cardTypes[3];
		current.category = 3;
		current.tier = 1;
		current.power = 30;
		current.accuracy = 25;
		current.chance = 0;
		current.cost = 5;
		current.targetSlot = -1;
		current.melee = false;
		current.minHits = 3;
		current.maxHits = 5;
		current.soundIndex = 4;
		current.startAnimation = 76055280895526L;
		current.endAnimation = 893353197901L;

		current = cardTypes[4];
		current.category = 3;
		current.tier = 1;
		current.power = 40;
		current.accuracy = 25;
		current.chance = 0;
		current.cost = 10;
		current.targetSlot = -1;
		current.melee = false;
		current.minHits = 4;
		current.maxHits = 5;
		current.startAnimation = 60129542158333L;
		current.endAnimation = 893353197901L;
		current.soundIndex = 4;

		current = cardTypes[5];
		current.category = 5;
		current.tier = 0;
		current.power = 20;
		current.accuracy = 0;
		current.chance = 0;
		current.cost = 10;
		current.targetSlot = -1;
		current.melee = false;
		current.guard = true;
		current.startAnimation = 181818850584109L;
		current.endAnimation = 182892592408359L;
		current.soundIndex = 2;

		current = cardTypes[6];
		current.category = 5;
		current.tier = 0;
		current.power = 100;
		current.accuracy = 75;
		current.chance = 100;
		current.cost = 50;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.startAnimation = 122406567965291L;
		current.endAnimation = 125984275723651L;
		current.offsetX1 = -4;
		current.offsetX2 = 15;
		current.soundIndex = 15;

		current = cardTypes[7];
		current.category = 5;
		current.tier = 0;
		current.power = 100;
		current.accuracy = 75;
		current.chance = 0;
		current.cost = 50;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.startAnimation = 140479790350859L;
		current.endAnimation = 143164144911484L;
		current.offsetZ1 = 1;
		current.offsetZ2 = 9;
		current.soundIndex = 9;

		// Index 9 is filled before index 8. The order does not matter because each block writes
		// only its own record.
		current = cardTypes[9];
		current.category = 5;
		current.tier = 0;
		current.power = 100;
		current.accuracy = 75;
		current.chance = 0;
		current.cost = 50;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.startAnimation = 216535071246052L;
		current.endAnimation = 218862943521068L;
		// These offsets are overwritten by the placement pass below, which sets all six for index
		// 9. The later values are the ones in effect, for example offsetZ1 ends as 1, not 9.
		current.offsetZ1 = 9;
		current.offsetX2 = -3;
		current.offsetZ2 = -26;
		current.soundIndex = 10;

		current = cardTypes[8];
		current.category = 5;
		current.tier = 0;
		current.power = 100;
		current.accuracy = 75;
		current.chance = 100;
		current.cost = 50;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.startAnimation = 201683074333526L;
		current.endAnimation = 197207718410052L;
		current.offsetX2 = 2;
		current.offsetZ2 = 12;
		current.soundIndex = 18;

		current = cardTypes[16];
		current.category = 4;
		current.tier = 0;
		current.power = 50;
		// Index 16 is the only record with -1 for accuracy and chance.
		current.accuracy = -1;
		current.chance = -1;
		current.cost = 25;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 6;
		current.startAnimation = 86075439599511L;
		current.endAnimation = 246780230951317L;
		current.offsetX2 = 3;
		current.offsetZ2 = 19;

		current = cardTypes[11];
		current.category = 4;
		current.tier = 2;
		current.power = 75;
		current.accuracy = 75;
		current.chance = 100;
		current.cost = 20;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = -1;
		current.minHits = 2;
		current.maxHits = 3;
		current.startAnimation = 33822867464041L;
		current.endAnimation = 243022134566401L;
		current.soundIndex = 1;

		current = cardTypes[13];
		current.category = 2;
		current.tier = -1;
		current.power = 75;
		current.accuracy = 50;
		current.chance = 100;
		current.cost = 20;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = -1;
		current.startAnimation = 28810640628401L;
		current.endAnimation = 893353197901L;

		// The ultimate records (17 to 28) all have cost 0, power 200 and accuracy 100. They differ
		// only in category, animations, sound and offsets.
		current = cardTypes[20];
		current.category = 7;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 81604378643458L;
		current.endAnimation = 79456894994958L;
		current.soundIndex = 6;

		current = cardTypes[24];
		current.category = 5;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 129385889823375L;
		current.endAnimation = 134930692603802L;
		current.soundIndex = 21;

		current = cardTypes[22];
		current.category = 7;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 71403831313125L;
		current.endAnimation = 73727408620802L;
		current.soundIndex = 3;

		current = cardTypes[19];
		current.category = 5;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 166249594133818L;
		current.endAnimation = 173048527364969L;
		current.soundIndex = 29;

		current = cardTypes[26];
		current.category = 5;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 145848499472609L;
		current.endAnimation = 150680337681734L;
		current.soundIndex = 21;

		current = cardTypes[18];
		current.category = 5;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 160880885012234L;
		current.endAnimation = 155512175890984L;
		current.soundIndex = 20;

		current = cardTypes[25];
		current.category = 5;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 112382114294427L;
		current.endAnimation = 117394341130026L;
		current.offsetX2 = -13;
		current.soundIndex = 23;

		current = cardTypes[21];
		current.category = 5;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 206158430257166L;
		current.endAnimation = 211346750751943L;
		current.soundIndex = 13;

		current = cardTypes[27];
		current.category = 5;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 221366909455594L;
		current.endAnimation = 225485783093416L;
		current.soundIndex = 13;

		current = cardTypes[28];
		current.category = 5;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 186831077420666L;
		current.endAnimation = 192019397915443L;
		current.soundIndex = 25;

		// Index 17 uses the same start and end animations as index 7, and index 23 uses the same
		// ones as index 8. Changing one pair's values does not change the other.
		current = cardTypes[17];
		current.category = 5;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 140479790350859L;
		current.endAnimation = 143164144911484L;
		current.soundIndex = 10;

		current = cardTypes[23];
		current.category = 5;
		current.tier = 1;
		current.power = 200;
		current.accuracy = 100;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = 5;
		current.showsEffect = true;
		current.ultimate = true;
		current.startAnimation = 201683074333526L;
		current.endAnimation = 197207718410052L;
		current.soundIndex = 16;

		current = cardTypes[12];
		current.category = 4;
		current.tier = 2;
		current.power = 75;
		current.accuracy = 75;
		current.chance = 100;
		current.cost = 20;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = -1;
		current.showsEffect = true;
		current.startAnimation = 52613349388708L;
		current.endAnimation = 243022134566401L;

		current = cardTypes[10];
		current.category = 4;
		current.tier = 1;
		current.power = 75;
		current.accuracy = 75;
		current.chance = 100;
		current.cost = 20;
		current.targetSlot = -1;
		current.melee = true;
		current.effect = -1;
		current.showsEffect = true;
		current.startAnimation = 51178830311344L;
		current.endAnimation = 893353197901L;

		current = cardTypes[15];
		current.category = 0;
		current.tier = 1;
		current.power = 50;
		current.accuracy = 5;
		current.chance = 50;
		current.cost = 5;
		current.targetSlot = -1;
		current.melee = false;
		current.soundIndex = 4;
		current.startAnimation = 40621800695401L;
		current.endAnimation = 70686571774151L;

		// Index 29 has zero power, accuracy, chance and cost, and reuses the animation pair of
		// index 15.
		current = cardTypes[29];
		current.category = 5;
		current.tier = 1;
		current.power = 0;
		current.accuracy = 0;
		current.chance = 0;
		current.cost = 0;
		current.targetSlot = -1;
		current.melee = false;
		current.startAnimation = 40621800695401L;
		current.endAnimation = 70686571774151L;

		// effect placement offsets
		current = cardTypes[9];
		current.offsetX1 = 8;
		current.offsetY1 = 0;
		current.offsetZ1 = 1;
		current.offsetX2 = 10;
		current.offsetY2 = 3;
		current.offsetZ2 = 2;

		current = cardTypes[8];
		current.offsetX1 = 0;
		current.offsetY1 = 0;
		current.offsetZ1 = 6;
		current.offsetX2 = -11;
		current.offsetY2 = -1;
		current.offsetZ2 = 1;

		current = cardTypes[6];
		current.offsetX1 = -3;
		current.offsetY1 = 0;
		current.offsetZ1 = 8;
		current.offsetX2 = -8;
		current.offsetY2 = 0;
		current.offsetZ2 = 1;

		current = cardTypes[22];
		current.offsetX1 = 20;
		current.offsetY1 = 5;
		current.offsetZ1 = 7;
		current.offsetX2 = -25;
		current.offsetY2 = 0;
		current.offsetZ2 = 1;

		current = cardTypes[28];
		current.offsetX1 = -3;
		current.offsetY1 = 0;
		current.offsetZ1 = 8;
		current.offsetX2 = -14;
		current.offsetY2 = 0;
		current.offsetZ2 = 1;

		current = cardTypes[7];
		current.offsetX1 = -8;
		current.offsetY1 = 0;
		current.offsetZ1 = 1;
		current.offsetX2 = 3;
		current.offsetY2 = 0;
		current.offsetZ2 = 8;

		current = cardTypes[21];
		current.offsetX1 = -12;
		current.offsetY1 = -4;
		current.offsetZ1 = 8;
		current.offsetX2 = -8;
		current.offsetY2 = 1;
		current.offsetZ2 = 2;

		current = cardTypes[27];
		current.offsetX1 = -11;
		current.offsetY1 = -1;
		current.offsetZ1 = 8;
		current.offsetX2 = 1;
		current.offsetY2 = 1;
		current.offsetZ2 = 1;

		current = cardTypes[20];
		current.offsetX1 = -1;
		current.offsetY1 = 0;
		current.offsetZ1 = 8;
		current.offsetX2 = -12;
		current.offsetY2 = 0;
		current.offsetZ2 = 1;

		current = cardTypes[26];
		current.offsetX1 = -8;
		current.offsetY1 = 2;
		current.offsetZ1 = 8;
		current.offsetX2 = -11;
		current.offsetY2 = 4;
		current.offsetZ2 = 1;

		current = cardTypes[18];
		current.offsetX1 = -9;
		current.offsetY1 = 0;
		current.offsetZ1 = 8;
		current.offsetX2 = -9;
		current.offsetY2 = 1;
		current.offsetZ2 = 2;

		current = cardTypes[25];
		current.offsetX1 = 0;
		current.offsetY1 = 0;
		current.offsetZ1 = 0;
		current.offsetX2 = -14;
		current.offsetY2 = 0;
		current.offsetZ2 = 0;

		current = cardTypes[17];
		current.offsetX1 = 3;
		current.offsetY1 = 0;
		current.offsetZ1 = 8;
		current.offsetX2 = -8;
		current.offsetY2 = 0;
		current.offsetZ2 = 1;

		current = cardTypes[24];
		current.offsetX1 = -16;
		current.offsetY1 = 0;
		current.offsetZ1 = 8;
		current.offsetX2 = -5;
		current.offsetY2 = 0;
		current.offsetZ2 = 1;

		current = cardTypes[19];
		current.offsetX1 = -3;
		current.offsetY1 = 0;
		current.offsetZ1 = 8;
		current.offsetX2 = -17;
		current.offsetY2 = 0;
		current.offsetZ2 = 1;

		current = cardTypes[23];
		current.offsetX1 = 0;
		current.offsetY1 = 0;
		current.offsetZ1 = 7;
		current.offsetX2 = -12;
		current.offsetY2 = -1;
		current.offsetZ2 = 1;
	}

	/**
	 * stopPlayer acts only on activeSlot, so each index is made active in turn before it is
	 * stopped. Slots whose player is null are passed over by stopPlayer.
	 */
	public void stopAll() {
		int i;
		for (i = 0; i < this.players.length; i++) {
			activeSlot = i;
			this.stopPlayer();
		}
		// Leaves no slot marked active after the sweep, even if the array is empty.
		activeSlot = -1;
	}
	
	/**
	 * Rewinds and stops the player in activeSlot. It does nothing when activeSlot is -1.
	 */
	public void stopPlayer() {
		if(activeSlot != -1) {
			try {
				if(players[activeSlot] != null) {
					// The rewind has its own try, so a player that rejects setMediaTime is still
					// stopped.
					try {
						players[activeSlot].setMediaTime(0L);
					}catch(Exception e){
					}
					// Errors from stop are swallowed by the outer catch. activeSlot is cleared
					// whether or not stopping succeeded.
					players[activeSlot].stop();
				}
			} catch (Exception e) {
			}
			activeSlot = -1;
		}
	}

	/**
	 * Nothing happens when music is off, when slot is -1, or when the slot has no player.
	 * lastInputTime is then left unchanged too.
	 */
	public void startPlayer(int slot) {
		if(musicOn && slot != -1 && players[slot] != null) {
			lastInputTime = System.currentTimeMillis();
			// 400 is the STARTED player state
			if(players[slot].getState() == 400) {
				// stopPlayer stops whatever activeSlot currently holds, which is then replaced by
				// slot below.
				this.stopPlayer();
			}

			this.activeSlot = slot;
			// realize, prefetch and start are called in that order, as the MMAPI Player lifecycle
			// requires. Calling them on a player already in a later state is allowed.
			try {
				players[slot].realize();
				players[slot].prefetch();
				players[slot].start();
			} catch (Exception e) {
					// On any failure the slot is not treated as playing, so a later stopPlayer
					// call will not touch it.
					this.activeSlot = -1;
			}
		}
	}

}
