package app;

import selmetro.core.Display;
import selmetro.util.KeyframeTable;
import selmetro.util.ModelUtil;
import selmetro.util.PieceAnimation;
import selmetro.util.PieceSet;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transformable;
import javax.microedition.rms.RecordStore;

public final class GameScreen
{
	/**
	 * Runs one step of the staged resource loading.
	 * @return true while there was a step to run
	 */
	public boolean loadNextStep()
	{
		boolean result = true;
		// Steps 1 and 6 do no work but still advance loadStep. Most steps swallow their
		// exceptions, so later steps may see null meshes.
		if(loadStep == 0)
		{
			initScene();
			initCamera();
		} else
		if(loadStep != 1)
		{
			if(loadStep == 2)
			{
				int width = KVM.canvasWidth;
				int height = KVM.canvasHeight;
				if(width > 176)
					width = 176;
				if(height > 220)
					height = 220;
				// The panel is sized from the canvas clamped to 176x220, minus fixed margins:
				// 176x220 gives 68x141. A smaller canvas can make the width zero or negative, and
				// createImage then throws.
				panelImage = Image.createImage(width - 4 - 104, height - 46 - 33);
				panelGraphics = panelImage.getGraphics();
				// Unlike the panel, this strip uses the full unclamped canvas width.
				stripImage = Image.createImage(KVM.canvasWidth, KVM.canvasHeight - 46 - 33);
				stripGraphics = stripImage.getGraphics();
			} else
			if(loadStep == 3)
			{
				try
				{
					stageMesh = (Mesh)Loader.load("/WWE_Set.m3g")[0];
				} catch(Exception exception) { }
			} else
			if(loadStep == 4)
			{
				try
				{
					canAnim = (Mesh)Loader.load("/tCanAnim.m3g")[0];
				} catch(Exception exception) { }
			} else
			if(loadStep == 5)
			{
				try
				{
					chairMesh = (Mesh)Loader.load("/ChairAnim.m3g")[0];
				} catch(Exception exception) { }
			} else
			if(loadStep != 6)
			{
				if(loadStep == 7)
				{
					try
					{
						if(bgPieces == null)
							bgPieces = new PieceSet();
						bgPieces.load("/BG.bsv2config", "/BG.bsv2piece");
						PieceAnimation animation = new PieceAnimation("/BG.bsv2anim");
						bgPieces.setAnimation(animation);
						int data[] = new int[bgPieces.getSize()];
						bgPieces.fill(data);
					} catch(Exception exception) { }
				} else
				if(loadStep == 8)
				{
					try
					{
						// Must run after steps 3 to 7. Every slot-0 texture is cleared before slot
						// 2, 3 or 4 of the shared piece texture is set, and the pieces are
						// released only after all three meshes take the texture.
						Object texture = bgPieces.getTexture((byte)1);
						applyTexture(stageMesh, null, 0);
						applyTexture(stageMesh, texture, 2);
						applyTexture(chairMesh, null, 0);
						applyTexture(chairMesh, texture, 3);
						applyTexture(canAnim, null, 0);
						applyTexture(canAnim, texture, 4);
						bgPieces.release();
					} catch(Exception exception) { }
				} else
				if(loadStep == 9)
				{
					try
					{
						playerMesh = (Mesh)Loader.load("/WWE_MeshSkel_HighResUV.m3g")[0];
						ModelUtil.prepareMesh(playerMesh);
					} catch(Exception exception) { }
				} else
				if(loadStep == 10)
				{
					try
					{
						opponentMesh = (Mesh)Loader.load("/WWE_MeshSkel_HighResUV.m3g")[0];
						ModelUtil.prepareMesh(opponentMesh);
					} catch(Exception exception) { }
				} else
				if(loadStep == 11)
				{
					buildScene();
				} else
				if(loadStep == 12)
				{
					buildCrowd();
				} else
				if(loadStep == 13)
				{
					buildLights();
				} else
				if(loadStep == 14)
				{
					buildCameras();
				} else
				if(loadStep == 15)
				{
					try
					{
						skeletonAnimation = (Group)Loader.load("/WWE_SkelAnimation_HighResUV.m3g")[0];
					} catch(Exception exception) { }
				} else
				if(loadStep == 16)
				{
					ModelUtil.bindAnimation(skeletonAnimation,
							(Group)((SkinnedMesh)playerMesh).getSkeleton().find(skeletonAnimation.getUserID()),
							new AnimationController());
				} else
				if(loadStep == 17)
				{
					ModelUtil.bindAnimation(skeletonAnimation,
							(Group)((SkinnedMesh)opponentMesh).getSkeleton().find(skeletonAnimation.getUserID()),
							new AnimationController());
					// Both skeletons are bound only after step 15 has loaded the animation group.
					// The reference is dropped after the second bind, so steps 16 and 17 cannot be
					// repeated.
					skeletonAnimation = null;
				} else
				if(loadStep == 18)
				{
					try
					{
						sparkImage = new Image2D(100, Image.createImage("/sparks.png"));
					} catch(Exception exception) { }
				} else
				{
					result = false;
				}
			}
		}
		// A finished sequence returns false and leaves loadStep unchanged, so further calls keep
		// returning false.
		if(result)
			loadStep++;
		return result;
	}

	// Intentionally does nothing.
	public void setValue(short s)
	{
	}

	public final void copyTiles(int i, int j, int k)
	{
		// Copies k consecutive entries from i onward to j onward, one by one in ascending order.
		for(int k1 = 0; k1 < k; k1++)
			KVM.copyEntry(i + k1, j + k1);

	}

	public final void fillRowRange(short j)
	{
		int j1 = 0 + j;
		int base = 977;
		for(int k1 = 0; k1 < font_width; k1++)
			KVM.copyEntry(base + k1, j1 + k1);

		// Entries 977 onward take font_width copied entries, and the rest up to 24 are blanked.
		for(int l1 = font_width; l1 < 24; l1++)
			KVM.setEntryBytes(base + l1, blankEntry);

	}

	public final void setFrameSet(byte frame)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		if(frame == 0)
		{
			i = 186;
			j = 187;
			k = 188;
		}
		else
		if(frame == 1)
		{
			i = 189;
			j = 190;
			k = 191;
		}
		else
		if(frame == 2)
		{
			i = 192;
			j = 193;
			k = 194;
		}
		// Any frame value other than 0, 1 or 2 copies entry 0 into all three slots.
		KVM.copyEntry(994, i);
		KVM.copyEntry(993, j);
		KVM.copyEntry(992, k);
	}

	public final void hideSprites()
	{
		for(int i = 0; i < spriteTotal; i++)
		{
			Sprite3D sprite3d = (Sprite3D)spriteList.elementAt(i);
			long al[] = (long[])((Object3D)sprite3d).getUserObject();
			((Node)sprite3d).setRenderingEnable(false);
			al[0] = 0L;
		}

	}

	public final void updateSparks()
	{
		long l = System.currentTimeMillis();
		boolean flag = l - lastSparkTime < (long)minDelayMs && System.currentTimeMillis() - startTime2 < 2000L;
		boolean flag1 = true;
		int i = 20;
		int j = 0;
		// Every 1200 ms within the first 2 s, the spawn point moves through three positions. Index
		// 2 keeps the previous position, because no case assigns it.
		if(l - lastSpawnTime > (long)spawnIntervalMs && System.currentTimeMillis() - startTime2 < 2000L)
		{
			cameraMoved = true;
			cameraIndex++;
			if(cameraIndex > 2)
				cameraIndex = 0;
			if(cameraIndex == 0)
				cameraPos = (new float[] {
					-0F, -5.306F, -121.018F
				});
			else
			if(cameraIndex == 1)
				cameraPos = (new float[] {
					0.0F, -5.306F, -92F
				});
			lastSparkTime = l;
			lastSpawnTime = l;
		}
		for(int k = 0; k < spriteTotal; k++)
		{
			Sprite3D sprite3d = (Sprite3D)spriteList.elementAt(k);
			long al[] = (long[])((Object3D)sprite3d).getUserObject();
			int i1 = 0;
			int j1 = 0;
			// A zero start time marks a free slot. Spawning also needs flag, which only holds
			// within 800 ms of the last burst and within 2 s of startTime2, and at most 20 new
			// sparks start per call.
			if(al[0] == 0L)
			{
				if(flag && j < i)
				{
					activeSprites++;
					long al1[] = al;
					al1[0] = l;
					boolean flag2 = random.nextInt() > 0xfffff;
					if(flag2)
						al[1] = 50L;
					else
						al[1] = 20L;
					al[2] = random.nextInt() % 100;
					al[3] = Math.abs(random.nextInt() % 100);
					al[4] = random.nextInt() % 100;
					// Toggles on every spawn so new sparks alternate between 12 units right and 12
					// units left of cameraPos.
					flag1 = flag1 != true;
					if(flag1)
						((Transformable) (sprite3d)).setTranslation(cameraPos[0] + -12F, cameraPos[1], cameraPos[2]);
					else
						((Transformable) (sprite3d)).setTranslation(cameraPos[0] + 12F, cameraPos[1], cameraPos[2]);
					if(flag2)
						((Node)sprite3d).setRenderingEnable(true);
					else
						((Node)sprite3d).setRenderingEnable(true);
					j++;
				}
			} else
			{
				long l1 = al[0];
				i1 = (int)(l - l1);
				// Each 75 ms advances one 11-pixel-wide cell of the sprite strip, capped at cell
				// 8. For example, 200 ms gives 200/75+1 = 3, so the crop starts at x = 22.
				j1 = i1 / 75 + 1;
				if(j1 > 8)
					j1 = 8;
				sprite3d.setCrop((j1 < 0 ? 0 : j1 - 1) * 11, 0, 11, 22);
				float f = (float)al[1] / 10F;
				float f1 = ((float)al[2] / 800F) * f;
				float f2 = ((float)((float)al[3] / 100F) + 0.5F) * f;
				float f3 = f * ((float)al[4] / 800F);
				((Transformable) (sprite3d)).translate(f1, f2, f3);
				// Lowering the vertical term by 10 each frame makes the spark rise, slow and then
				// fall.
				al[3] -= 10L;
				// Sparks with the larger speed (50) live 800 ms and the slower ones (20) live 400
				// ms before the slot is freed.
				if(l - l1 > (long)(al[1] != 20L ? 800 : 400))
				{
					activeSprites--;
					al[0] = 0L;
					((Node)sprite3d).setRenderingEnable(false);
				}
			}
			((Object3D) (sprite3d)).setUserObject(al);
		}

	}

	public final void eulerToQuat(float[] euler, float[] out)
	{
		double c1 = Math.cos((euler[1] * 3.1415926535897931D) / 180D);
		double s1 = Math.sin((euler[1] * 3.1415926535897931D) / 180D);
		double c2 = Math.cos((euler[2] * 3.1415926535897931D) / 180D);
		double s2 = Math.sin((euler[2] * 3.1415926535897931D) / 180D);
		double c3 = Math.cos((euler[0] * 3.1415926535897931D) / 180D);
		double s3 = Math.sin((euler[0] * 3.1415926535897931D) / 180D);
		// Builds the quaternion from degrees, with euler[1] and euler[2] as the first two rotation
		// angles and euler[0] as the third; out is x, y, z, w. All zeros gives w = sqrt(4)/2 = 1
		// and x = y = z = 0. The other three components divide by 4w, so a rotation that drives w
		// to zero gives infinite or NaN values.
		out[3] = (float)(Math.sqrt(1.0D + (c1 * c2) + (c1 * c3) - (s1 * s2 * s3) + (c2 * c3)) / 2D);
		double w4 = 4D * out[3];
		out[0] = (float)(((c2 * s3) + (c1 * s3) + (s1 * s2 * c3)) / w4);
		out[1] = (float)(((s1 * c2) + (s1 * c3) + (c1 * s2 * s3)) / w4);
		out[2] = (float)(((-s1 * s3) + (c1 * s2 * c3) + s2) / w4);
	}

	public final void setNodeAnimation(Node target, float[][] trans, float[][] rot, int[] frames, int interpolation)
	{
		try
		{
			// The length check throws into its own catch, so mismatched arrays are not rejected
			// here. The loops below index trans, rot and frames by frames.length, and rot is used
			// even when trans is null.
			if(trans != null && (trans.length != rot.length || trans.length != frames.length))
				throw new IllegalArgumentException();
		} catch(Exception exception)
		{
		}
		if(target == null)
			return;
		// The position and orientation tracks share one controller so they stay in step.
		AnimationController animctrl = new AnimationController();
		animTrackCount = 0;
		// Clears every existing track before adding new ones, so repeated calls replace the
		// animation rather than stacking tracks on the target.
		while(((Object3D)target).getAnimationTrackCount() > 0) 
			((Object3D)target).removeAnimationTrack(((Object3D)target).getAnimationTrack(0));
		if(trans != null)
		{
			keyframesMain = new KeyframeSequence(trans.length, 3, interpolation);
			for(int k = 0; k < frames.length; k++)
				keyframesMain.setKeyframe(k, frames[k], trans[k]);

			// The duration and valid range come from the last frame time, so frames must be in
			// ascending order and non-empty.
			keyframesMain.setDuration(frames[frames.length - 1]);
			keyframesMain.setValidRange(0, frames.length - 1);
			keyframesMain.setRepeatMode(192);
			animTrack = new AnimationTrack(keyframesMain, 275);
			animTrack.setController(animctrl);
			((Object3D)target).addAnimationTrack(animTrack);
		}
		if(rot != null)
		{
			// A four-component orientation sequence cannot use the plain linear mode, so 178 is
			// swapped for 179; other modes pass through unchanged.
			if(interpolation == 178)
				interpolation = 179;
			rotKeys = new KeyframeSequence(rot.length, 4, interpolation);
			float fQuat[] = new float[4];
			for(int l = 0; l < frames.length; l++)
			{
				eulerToQuat(rot[l], fQuat);
				rotKeys.setKeyframe(l, frames[l], fQuat);
			}

			rotKeys.setDuration(frames[frames.length - 1]);
			rotKeys.setValidRange(0, frames.length - 1);
			rotKeys.setRepeatMode(192);
			rotTrack = new AnimationTrack(rotKeys, 268);
			rotTrack.setController(animctrl);
			((Object3D)target).addAnimationTrack(rotTrack);
		}
	}

	public final void initRigs()
	{
		wentonewrig = new Screen[2];
		wentonewrig[0] = new Screen();
		ayaStart = wentonewrig[0];
		ayaStart.index = 0;
		ayaStart.otherIndex = 1;
		ayaStart.mesh = chairMesh;
		ayaStart.group.addChild(chairMesh);
		ayaStart.skinner.add(chairMesh);
		wentonewrig[1] = new Screen();
		ayaStart = wentonewrig[1];
		ayaStart.index = 1;
		ayaStart.otherIndex = 0;
		ayaStart.mesh = canAnim;
		ayaStart.group.addChild(canAnim);
		ayaStart.skinner.add(canAnim);
		// Both rigs get the same eleven constant values.
		anima = new long[2][11];
		alAnim0 = anima[0];
		alAnim0[0] = 38830799332594L;
		alAnim0[1] = 2143188681537L;
		alAnim0[2] = 36863704310609L;
		alAnim0[3] = 281676840239526L;
		alAnim0[4] = 281676840239526L;
		alAnim0[5] = 49211735289484L;
		alAnim0[6] = 44555990739579L;
		alAnim0[7] = 5905580033416L;
		alAnim0[8] = 40621800695443L;
		alAnim0[9] = 40621800695443L;
		alAnim0[10] = 42408507091079L;
		alAnim0 = anima[1];
		alAnim0[0] = 38830799332594L;
		alAnim0[1] = 2143188681537L;
		alAnim0[2] = 36863704310609L;
		alAnim0[3] = 281676840239526L;
		alAnim0[4] = 281676840239526L;
		alAnim0[5] = 49211735289484L;
		alAnim0[6] = 44555990739579L;
		alAnim0[7] = 5905580033416L;
		alAnim0[8] = 40621800695443L;
		alAnim0[9] = 40621800695443L;
		alAnim0[10] = 42408507091079L;
	}

	// Draws nothing and always reports false.
	public boolean paintOverlay(Graphics graphics)
	{
		return false;
	}

	public final void initMenu()
	{
		if(pauseMenu != null)
			return;
		try
		{
			if(hadStoreError)
			{
				menuState = 0;
				menuIndex = 0;
				menuSize = 5;
			} else
			{
				menuState = 1;
				menuSize = 2;
				try
				{
					// Record 1 holds the pause setting as decimal text; "1" means true. A missing
					// or bad record keeps the current pausegame value.
					byte abyte0[] = recordStore.getRecord(1);
					byte byte0 = Byte.parseByte(new String(abyte0));
					pausegame = byte0 == 1 ? true : false;
				}
				catch(Throwable throwable) { }
				// The highlighted entry follows the stored setting: index 0 when pausegame is
				// true.
				menuIndex = !pausegame ? 1 : 0;
			}
			initPauseMenus();
		}
		catch(Exception exception)
		{
			KVM.destroyApp(true);
		}
	}

	public final boolean paintMenu(Graphics g)
	{
		if(g == null || KVM == null)
			return false;
		g.setColor(0);
		g.fillRect(0, 0, KVM.canvasWidth, KVM.canvasHeight);
		if(menuState == 0)
			setLanguage(menuIndex);
		if((KVM.pressedKeys & 1) > 0 || (KVM.pressedKeys & 0x800) > 0 || (KVM.pressedKeys & 2) > 0 || (KVM.pressedKeys & 0x20000) > 0 || (KVM.pressedKeys & 0x10) > 0 || (KVM.pressedKeys & 0x20) > 0 || (KVM.pressedKeys & 0x4000) > 0 || (KVM.pressedKeys & 0x40) > 0 || (KVM.pressedKeys & 0x100) > 0 || (KVM.pressedKeys & 0x80) > 0)
		{
			if((KVM.pressedKeys & 1) > 0 || (KVM.pressedKeys & 0x800) > 0)
			{
				KVM.pressedKeys = 0;
				menuIndex--;
				if(menuIndex < 0)
					menuIndex = menuSize - 1;
			} else
			if((KVM.pressedKeys & 2) > 0 || (KVM.pressedKeys & 0x20000) > 0)
			{
				KVM.pressedKeys = 0;
				menuIndex++;
				if(menuIndex >= menuSize)
					menuIndex = 0;
			} else
			if((KVM.pressedKeys & 0x10) > 0 || (KVM.pressedKeys & 0x20) > 0 || (KVM.pressedKeys & 0x4000) > 0)
			{
				KVM.pressedKeys = 0;
				if(menuState == 0)
				{
					setLanguage(menuIndex);
					menuIndex = !pausegame ? 1 : 0;
					menuSize = 2;
					menuState++;
					inTransition = true;
				} else
				if(menuState == 1)
				{
					// Uses the pause menu's own selected index, not menuIndex.
					pausegame = pauseMenu.selectedIndex == 0 ? true : false;
					menuState++;
					inTransition = true;
				} else
				if(menuState == -1)
				{
					if(menuIndex == 0)
					{
						KVM.destroyApp(true);
					} else
					if(menuIndex == 1)
					{
						menuState = previousMenuState;
						menuIndex = 0;
					}
				}
			} else
			{
				// Back keys open the quit confirmation, or close it again.
				KVM.pressedKeys = 0;
				if(menuState == -1)
				{
					menuIndex = 0;
					menuState = previousMenuState;
				} else
				{
					// Remembers the screen so that cancelling the quit prompt can return to it.
					// The prompt starts on index 1, so a careless confirm does not quit.
					if(menuState == 0)
						inTransition = false;
					else
						inTransition = true;
					menuIndex = 1;
					previousMenuState = menuState;
					menuState = -1;
				}
			}
		}
		if(menuState == 0)
		{
			if(menuIndex == 0)
				confirmMenu.setState(0);
			else
			if(menuIndex == 1)
				confirmMenu.setState(0x10001);
			else
			if(menuIndex == 2)
				confirmMenu.setState(0x20002);
			else
			if(menuIndex == 3)
				confirmMenu.setState(0x30003);
			else
			if(menuIndex == 4)
				confirmMenu.setState(0x40004);
			confirmMenu.paint(g);
		} else
		if(menuState == 1)
		{
			if(menuIndex == 0)
				pauseMenu.setState(0);
			else
			if(menuIndex == 1)
				pauseMenu.setState(0x10001);
			pauseMenu.paint(g);
		} else
		if(menuState == -1)
		{
			if(menuIndex == 0)
				helpView.setState(0);
			else
			if(menuIndex == 1)
				helpView.setState(0x10001);
			helpView.paint(g);
		}
		// State 2 or above means the menus are done; they are released and false tells the caller
		// to stop painting.
		if(menuState >= 2)
			releaseMenus();
		return menuState < 2;
	}

	/**
	 * Loads the stored settings, or picks the language from the device locale.
	 */
	public boolean selectLanguage()
	{
		boolean result = false;
		if(openRecordStore() == 0)
		{
			loadRecords();
			setLanguage(language);
			result = true;
		} else
		{
			int i = 0;
			try
			{
				String country = System.getProperty("microedition.locale").substring(0, 2);
				if(country.compareTo("en") == 0)
					i = 0;
				else
				if(country.compareTo("fr") == 0)
					i = 1;
				else
				if(country.compareTo("it") == 0)
					i = 2;
				else
				if(country.compareTo("de") == 0)
					i = 3;
				else
				if(country.compareTo("es") == 0)
					i = 4;
			} catch(Exception exception) {}
			// i never becomes -1, so a locale is always applied, with 0 as the default when the
			// locale is missing or unknown.
			if(i != -1)
			{
				result = true;
				setLanguage(i);
			}
			// Marks that there are no stored settings, so initMenu starts with the five-entry
			// language choice.
			hadStoreError = true;
		}
		closeRecordStore();
		return result;
	}

	private static final String decodeUnicodeEscapes(String s)
	{
		if(s == null || s.length() == 0)
			return "";
		decodeBuffer.setLength(0);
		if(s != null)
		{
			int i = s.indexOf("\\u");
			int j = -2;
			for(; i < s.length() && i >= 0; i = s.indexOf("\\u", i + 1))
			{
				// An escape at index 0 has no leading text to copy.
				if(i > 0)
					decodeBuffer.append(s.substring(j >= 0 ? j + 6 : 0, i));
				decodeBuffer.append(parseHexChar(s.substring(i + 2, i + 6)));
				j = i;
			}

			if(j >= 0)
				decodeBuffer.append(s.substring(j + 6));
			else
			if(j == -2)
				decodeBuffer.append(s);
		}
		return decodeBuffer.toString();
	}

	private static final String parseHexChar(String s)
	{
		s = s.trim();
		return String.valueOf((char)Short.parseShort(s, 16));
	}

	public byte dataBytes[];
	public static boolean flags[];
	public static byte scratchBuffer[];
	public static boolean enabledFlags[];
	public short settingValue = 77;
	public int font_width = 14;
	public Display KVM;
	private RecordStore recordStore;
	public byte gameMode = 0;
	public boolean started = false;
	public boolean pausegame;
	public boolean loaded;
	public byte language;
	public byte option;
	public PieceSet bgPieces;
	public Group skeletonAnimation;
	public Mesh playerMesh;
	public Mesh opponentMesh;
	public KeyframeSequence keyframesMain;
	public AnimationTrack animTrack;
	public KeyframeSequence rotKeys;
	public AnimationTrack rotTrack;
	public long startTime2;
	public int animTrackCount;
	public Mesh stageMesh;
	public Mesh chairMesh;
	public Mesh canAnim;
	public byte stage;
	boolean inTransition = false;
	public byte blankEntry[] = new byte[1];
	public Random random = new Random();
	public static byte lastEvent = 0;
	public byte firstChoice;
	public byte secondChoice;
	public Image panelImage;
	public Graphics panelGraphics;
	public Image stripImage;
	public Graphics stripGraphics;
	public int loadStep = 0;
	public Image2D sparkImage;
	public Vector spriteList;
	public int spriteTotal = 80;
	public int activeSprites = 0;
	public float cameraPos[] = {0.0F, -6F, -80F};
	public int minDelayMs = 800;
	public long lastSparkTime = 0L;
	public int spawnIntervalMs = 1200;
	public long lastSpawnTime = 0L;
	public int cameraIndex = 0;
	public boolean cameraMoved;
	public static Screen wentonewrig[];
	public static long anima[][];
	public static Screen ayaStart = null;
	public static long alAnim0[] = null;
	public KeyframeTable pauseMenu;
	public KeyframeTable helpView;
	public KeyframeTable confirmMenu;
	public int menuIndex, menuSize, menuState;
	public int previousMenuState;
	public boolean hadStoreError = false;
	public static StringBuffer decodeBuffer = new StringBuffer();
}
