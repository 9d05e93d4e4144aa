/*
 * Builds a game entity from a packed byte record of a kind byte, a slot count and, per slot, a
 * presence mask followed by the optional fields it selects. Each slot carries its own sprite id,
 * animation state, flags, position and draw mode; slot 0 is the body, and firstSpecial and
 * secondSpecial hold up to two extra slots using sprite 116 as markers or bubbles. The constructor
 * registers sprite needs and draw-order entries with GameCanvas and stores the player, view and
 * NPC actors in static and linked state. update dispatches by kind: player movement, selection and
 * menus; NPC reactions and walking; or the HUD with its queue of stat popups. Static fields such
 * as hero, scene, target, the selection cursor and the effect rows are shared by every actor, and
 * activateHotspot must run before finishScript because the latter continues reading at hotspotPos.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
	/**
	 * Fields are read in a fixed order for each slot: flags (2 bytes, mask 0x01), sprite id (1,
	 * 0x02), frame (1, 0x04), sub-frame (1, 0x08), timer switch (no bytes, 0x10), position (4,
	 * 0x20) and draw mode (1, 0x40). For example, mask 0x23 consumes seven bytes after the mask. A
	 * view actor (kind 2) then has its view rectangles appended after the last slot.
	 */
	public Actor(byte[] actorData)
	{
		int pos;
		int mask;

		pos = 0;
		kind = actorData[pos++] & 0xFF;

		slotCount = (actorData[pos++] & 0xFF);

		// Must run after slotCount is read and before the slot loop, which indexes every array by
		// slot.
		allocArrays();

		mask = 0;

		for(int i = 0; i < slotCount; i++)
		{
			// Each slot gets a fresh mask, and absent fields fall back to the defaults set below;
			// spriteIds and positions keep the zero left by allocation.
			mask = actorData[pos++] & 0xFF;

			if((mask & 0x01) != 0)
			{
				flags[i] = GameCanvas.readShort(actorData, pos);
				pos += 2;
			}

			else
			{
				flags[i] = 0;
			}

			if((mask & 0x02) != 0)
			{
				spriteIds[i] = (short)(actorData[pos++] & 0xFF);

				// For view actors the stored byte is an offset: byte 3 becomes sprite 123, and 255
				// maps to sprite 116.
				if(kind == 2)
				{
					if(spriteIds[i] != 255)
					{
						spriteIds[i] += 120;
					}

					else
					{
						spriteIds[i] = 116;
					}
				}

				// The first sprite-116 slot found while firstSpecial is still 0 goes into
				// firstSpecial, and any later one into secondSpecial, so with three such slots the
				// last one wins.
				if(spriteIds[i] == 116)
				{
					if(firstSpecial == 0)
					{
						firstSpecial = i;
					}

					else
					{
						secondSpecial = i;
					}
				}

				// The sprite is marked as needed only when the slot is shown in the current
				// lighting (bit 0x40 skips it in night mode, 0x20 in day mode) and not excluded
				// for the current character (0x200 excludes character 0, 0x100 excludes character
				// 1).
				if(((GameCanvas.nightMode && ((flags[i] & 0x0040) == 0)) || (!GameCanvas.nightMode && ((flags[i] & 0x0020) == 0)))
						&& ((GameCanvas.character == 0 && (flags[i] & 0x0200) == 0) || (GameCanvas.character == 1 && (flags[i] & 0x0100) == 0)))
				{
					GameCanvas.spriteFlags[spriteIds[i]] = 2;
				}
			}

			if((mask & 0x04) != 0)
			{
				frameIndex[i] = actorData[pos++];
			}

			else
			{
				// -1 here makes draw and computeBounds fall through to the single-frame case that
				// uses subFrame.
				frameIndex[i] = (byte)0xFF;
			}

			if((mask & 0x08) != 0)
			{
				subFrame[i] = actorData[pos++];
			}

			else
			{
				subFrame[i] = 0;
			}

			if((mask & 0x10) != 0)
			{
				frameTimer[i] = 0;
			}

			else
			{
				// A negative timer marks the slot as static: advanceFrame skips it, and draw uses
				// the frame-index or single-frame path instead of the animated one.
				frameTimer[i] = (byte)0xFF;
			}

			if((mask & 0x20) != 0)
			{
				// Positions are signed 16-bit values, so they can be negative relative to the
				// drawing origin.
				posX[i] = GameCanvas.readShort(actorData, pos);
				pos += 2;
				posY[i] = GameCanvas.readShort(actorData, pos);
				pos += 2;
			}

			if((mask & 0x40) != 0)
			{
				drawMode[i] = actorData[pos++];

				// If the draw mode's high bit is clear, its low 4 bits pick one bit of the
				// sprite's reference mask. If it is set, the value returned by registerPalette
				// replaces the draw mode.
				if(((GameCanvas.nightMode && ((flags[i] & 0x0040) == 0)) || (!GameCanvas.nightMode && ((flags[i] & 0x0020) == 0))))
				{
					//动画
					if((drawMode[i] & 0x80) == 0)
					{
						GameCanvas.spriteRefs[spriteIds[i]] |= (1 << (drawMode[i] & 0x0F));
					}

					else
					{
						drawMode[i] = (byte)GameCanvas.registerPalette(spriteIds[i], drawMode[i]);
					}
				}
			}

			else
			{
				// Without a draw mode the sprite's reference mask is overwritten with 1, not
				// OR-ed.
				GameCanvas.spriteRefs[spriteIds[i]] = 1;
			}

			// In night mode, slots with neither 0x10 nor 0x40 in their flags set bit 0x40 in the
			// sprite's flags.
			if(GameCanvas.nightMode && ((flags[i] & 0x0050) == 0))
			{
				GameCanvas.spriteFlags[spriteIds[i]] |= 0x40;
			}

			// Registration happens per slot, so an actor with several 0x0080 slots is passed to
			// insertSorted once for each.
			if(((flags[i] & 0x0080) != 0)
					&& ((GameCanvas.character == 0 && (flags[i] & 0x0200) == 0) || (GameCanvas.character == 1 && (flags[i] & 0x0100) == 0)))
			{
				// The slot index is passed along so the sorted draw list can draw this particular
				// slot.
				GameCanvas.insertSorted(this, i);
			}
		}

		// Player and NPC actors take their character from the body slot's sprite: sprite 5 gives 0
		// and any other id gives 1.
		if(kind == 1 || kind == 3)
		{
			if(spriteIds[0] == 5)
			{
				character = 0;
			}

			else
			{
				character = 1;
			}
		}

		switch(kind)
		{
			case 1: //玩家

				hero = this;
				behaviorFlags |= 2;
				break;
			case 2: //视野

				// Three rows of viewRects are filled from the shorts after the slot data, with
				// each row's length taken from the existing array.
				for(int i = 0; i < 3; i++)
				{
					for(int j = 0; j < GameCanvas.viewRects[i].length; j++)
					{
						GameCanvas.viewRects[i][j] = GameCanvas.readShort(actorData, pos);

						pos += 2;
					}
				}

				scene = this;
				// The view's two marker slots start hidden; chooseTarget shows one of them when a
				// zone is entered.
				flags[firstSpecial] |= 0x0004;
				flags[secondSpecial] |= 0x0004;
				break;
			case 3: //NPC

				// The NPC's body frame byte becomes its idle state for setAnimState; only values 0
				// and 1 have an effect there.
				startMode = frameIndex[0];
				break;
			case 100: //UI

				// Every popup row is set back to idle, so drawHud starts with all rows hidden.
				for(int i = 0; i < effects.length; i++)
				{
					effects[i][0] = 0;
				}

				break;
		}

		// The UI actor (kind 100) is not added to the actor list that resolveMove and chooseTarget
		// walk.
		if(kind < 100)
		{
			GameCanvas.addActor(this);
		}
	}

	/**
	 * Each array has one entry per slot, and calling this again replaces all of them with zeroed
	 * arrays.
	 */
	private void allocArrays()
	{
		sprites = new Sprite[slotCount];
		spriteIds = new short[slotCount];
		frameIndex = new byte[slotCount];
		subFrame = new byte[slotCount];
		frameTimer = new byte[slotCount];
		flags = new short[slotCount];
		drawMode = new byte[slotCount];
		posX = new int[slotCount];
		posY = new int[slotCount];
	}

	/**
	 * The cooldown is decremented after the kind-specific step, so a value set during that step is
	 * seen one lower on the next call.
	 */
	public final void update()
	{
		switch(kind)
		{
			case 1: //玩家

				updateMoving();
				break;
			case 3: //Npc

				updateActing();
				break;
			case 100: //UI
				drawHud();
				break;
			default:
				break;
		}

		if(cooldown > 0)
		{
			cooldown--;
		}
	}

	/**
	 * The player only reads the direction keys in mode 0, and any non-zero chapter forces mode 5
	 * so the player walks to targetX/targetY instead of following keys.
	 */
	private void updateMoving()
	{
		int dx = 0;
		int dy = 0;

		if(GameCanvas.chapter != 0)
		{
			mode = 5;
		}

		if(mode == 0)
		{
			// Each direction tests a mask that combines several key bits, and left and up are
			// checked before right and down, so left wins when both are held.
			if((GameCanvas.pressedKeys & 0x1092) != 0) //左
			{
				dx = -6;
			}

			else if((GameCanvas.pressedKeys & 0x2248) != 0) //右
			{
				dx = 6;
			}

			if((GameCanvas.pressedKeys & 0x040E) != 0) //上
			{
				dy = -6; //向上移动6个像素
			}

			else if((GameCanvas.pressedKeys & 0x0B80) != 0) //下
			{
				dy = 6; //向下移动6个像素
			}

			//如果左右或者向上向下运动了
			if(dx != 0 || dy != 0)
			{
				//改成行动
				mode = 1;
			}

			//如果左右和向上向下同时运动
			if(dx != 0 && dy != 0)
			{
				//斜向移动时缩小步长
				dx = dx * 2 / 3;
				// Diagonal steps are shortened unevenly: (6, 6) becomes (4, 2) and (-6, -6)
				// becomes (-4, -2).
				dy = dy / 3;
			}
		}

		if((GameCanvas.actorCounters[0] != 0) && ((flags[secondSpecial] & 0x0004) != 0))//有气泡计数且气泡当前隐藏
		{
			showFrame(secondSpecial, GameCanvas.actorCounters[0]);//显示气泡

			// The bubble is not shown again while its slot is visible, and the countdown below
			// hides it once cooldown reaches 1.
			cooldown = 15;  //延时15帧
		}

		//延时快结束时隐藏气泡
		if(cooldown == 1)
		{
			flags[secondSpecial] |= 0x0004;

			GameCanvas.actorCounters[0] = 0; //动作计数
		}

		// The confirm key acts only when the player is idle and no sub-state is open. A selected
		// zone opens menu 1, or else a selected NPC opens the interaction menu, and input is
		// locked in both cases.
		if((GameCanvas.pressedKeys & 0x4020) != 0 && mode == 0 && GameCanvas.subState == 0)//确定键
		{
			if(selectedIndex != -1)//如果选中的热点
			{
				GameCanvas.selectedPair[0] = -1;//匹配的对象重置为-1

				scene.flags[scene.firstSpecial] |= 0x04;//隐藏视图的两个特殊槽

				scene.flags[scene.secondSpecial] |= 0x04;

				// After chooseTarget, selectedCursor points at the option count: index 5 when the
				// header carries a marker frame and position, or index 2 when bit 1 of the header
				// is set. The option ids follow it.
				int count = GameCanvas.itemData[selectedIndex][selectedCursor] & 0xFF;//选项数量

				GameCanvas.menuInfo[1][0] = (byte)count;//显示数量
				GameCanvas.menuInfo[1][3] = (byte)0xFF;//全部启用
				GameCanvas.menuInfo[1][1] = 0; //当前动作

				//选择对象的循环
				for(int i = 0; i < count; i++)
				{
					int id = GameCanvas.itemData[selectedIndex][selectedCursor + 1 + i] & 0xFF;//id

					short hotspotFlags;

					//根据id查找
					if(((hotspotFlags = GameCanvas.readShort(GameCanvas.hotspotData[id], 1)) & 0x80) == 0
							&& (hotspotFlags & 0x0100) == 0)//不含0x80和0x100标志
					{
						int item = GameCanvas.hotspotData[id][4] & 0xFF;//解锁位编号

						//未解锁则禁用该选项
						if((GameCanvas.unlockMask & (1 << item)) == 0)
						{
							GameCanvas.menuInfo[1][3] &= ~(1 << i);
						}
					}

					GameCanvas.menuActions[1][i] = GameCanvas.hotspotData[id][0];//保存各种对象
				}

				//菜单
				GameCanvas.openMenu(1, 24, 16);

				//进入菜单状态
				GameCanvas.subState = 2;
			}

			else if(target != null && target.mode == 4) //有处于选中状态的目标
			{
				GameCanvas.actorCounters[target.unitIndex] = 0;//清除目标的气泡计数

				// The player keeps its side and stands 12 px from the target, facing it. Flag bit
				// 0 set means facing -x, matching how movement sets it.
				if(hero.posX[0] < target.posX[0])//水平位置小于目标位置时
				{
					flags[0] &= ~1;//清除第0位

					target.flags[0] |= 1;//设置第0位

					posX[0] = target.posX[0] - 12;
				}

				else
				{
					flags[0] |= 1;//设置第0位

					target.flags[0] &= ~1;//清除第0位

					posX[0] = target.posX[0] + 12;
				}

				behaviorFlags |= 2;

				// One pixel below the target, with resort told to move the slot as for a downward
				// step.
				posY[0] = target.posY[0] + 1;

				GameCanvas.resort(sortSlot, true);

				// Only when no script of type 2 runs does the interaction menu open, with all four
				// marker slots hidden and sub-state 1.
				if(!GameCanvas.checkScripts(2))
				{
					GameCanvas.drawFlags &= ~(1 << 16);//清除位16

					scene.flags[scene.firstSpecial] |= 0x04;//隐藏视图的两个特殊槽

					scene.flags[scene.secondSpecial] |= 0x04;

					flags[firstSpecial] |= 0x04;

					flags[secondSpecial] |= 0x04;

					GameCanvas.subState = 1;

					GameCanvas.openMenu(2, 12, 16);
				}
			}

			GameCanvas.lockInput(2);
		}

		// When checkBoundaries has flagged a view edge, movement is stopped this call and the
		// player shows the idle frame.
		if(reachedEnd)
		{
			mode = 0;
		}

		switch(mode)
		{
			case 0: //静止
				setAnimState(0);
				break;
			case 1: //行动
			{
				setAnimState(1);

				if(dy > 0)
				{
					behaviorFlags |= 2;
				}

				else if(dy < 0)
				{
					behaviorFlags &= ~2;
				}

				if(dx > 0)
				{
					flags[0] &= ~1;
				}

				else if(dx < 0)
				{
					flags[0] |= 1;
				}

				int moveResult;
				// resolveMove returns 0 for free, 1 for outside the screen or view bounds, 2 for
				// inside a blocking zone and 3 for too close to another actor. On 2 it has set
				// targetX/targetY to a point slid along the zone edge, and that point must itself
				// pass resolveMove before the player moves.
				int nx = posX[0] + dx;
				int ny = posY[0] + dy;

				if((moveResult = resolveMove(nx, ny)) == 2)
				{
					moveResult = resolveMove(targetX, targetY);
					nx = targetX;
					ny = targetY;
				}

				if(moveResult == 0) //无碰撞
				{
					posX[0] = nx;
					int stepY = ny - posY[0];
					posY[0] = ny;

					// Resort only when y changes, because draw order follows vertical position.
					if(stepY != 0) //有垂直移动
					{
						// The sign of the vertical step tells resort which way to move the slot.
						GameCanvas.resort(sortSlot, stepY > 0);
					}

					// Selection is refreshed from the new position, and the view may be asked to
					// scroll.
					chooseTarget(posX[0], posY[0]);

					checkBoundaries();
				}

				// Mode returns to 0 every call, so walking continues only while a key keeps
				// setting it back to 1.
				mode = 0;
				break;
			}
			case 2: //脚本动作结束后恢复
				// A scripted hotspot action ends when cooldown runs out, and finishScript restores
				// saved positions and applies the hotspot's effects.
				if(cooldown == 0)
				{
					finishScript();

					mode = 0;

					chooseTarget(posX[0], posY[0]);
				}

				break;
			case 3:
				// Frames are chosen only on the call where cooldown equals 8. For example, menu 5
				// uses socialFrames[8], and for menus from 7 the column index is the highlighted
				// option times 5.
				if(cooldown == 8)
				{
					// Menus 3 to 6 take the player frame from socialFrames in rows of 4. Higher
					// menus use actionFrames in 5-byte columns: [0] player frame, [1] target frame
					// or -1, [2] and [3] random alternatives. abs(nextInt() % 2) is 0 or 1.
					if(GameCanvas.menuIndex <= 6)
					{
						setFirstFrame(GameCanvas.socialFrames[(GameCanvas.menuIndex - 3) * 4]);
					}

					else
					{
						setFirstFrame(GameCanvas.actionFrames[GameCanvas.menuIndex - 7][GameCanvas.menuInfo[GameCanvas.menuIndex][1] * 5] & 0xFF);

						if(GameCanvas.actionFrames[GameCanvas.menuIndex - 7][GameCanvas.menuInfo[GameCanvas.menuIndex][1] * 5 + 1] != -1)
						{
							target.setFirstFrame(GameCanvas.actionFrames[GameCanvas.menuIndex - 7][GameCanvas.menuInfo[GameCanvas.menuIndex][1] * 5 + 1] & 0xFF);
						}

						else
						{
							target.setFirstFrame(
									GameCanvas.actionFrames[GameCanvas.menuIndex - 7][GameCanvas.menuInfo[GameCanvas.menuIndex][1] * 5 + 2 + GameCanvas.abs(GameCanvas.random.nextInt() % 2)]
											& 0xFF);
						}
					}
				}

				// Once the player's animation has reached its last step, the target takes over in
				// mode 3.
				if(isAnimDone())
				{
					mode = 0;
					target.mode = 3;//让目标执行动作
				}

				// Resetting this on each call holds the target's countdown at 8 while the player
				// is acting, so the target's mode-3 step starts from 8.
				target.cooldown = 8;//目标延时
				break;
			case 5:
				moveTowardTarget();//向目标移动

				checkBoundaries();//检查边界
				break;
			default:
				break;
		}

		// The bubble slot copies the body position before both marker slots advance their
		// animations.
		posX[secondSpecial] = posX[0];
		posY[secondSpecial] = posY[0];
		advanceFrame(firstSpecial);
		advanceFrame(secondSpecial);
	}

	/**
	 * Bit 2 of behaviorFlags picks between two frames per state: frame 0 or 1 for idle and frame 3
	 * or 4 for walking. Movement sets the bit on downward steps and clears it on upward steps.
	 */
	private void setAnimState(int state)
	{
		switch(state)
		{
			case 0: //静止
				if((behaviorFlags & 2) != 0)
				{
					setFirstFrame(0);//第一个框
				}

				else
				{
					setFirstFrame(1);//第二个框
				}

				break;
			case 1: //行动
				if((behaviorFlags & 2) != 0)
				{
					setFirstFrame(3);//第4个框
				}

				else
				{
					setFirstFrame(4);
				}

				break;
			default:
				break;
		}
	}

	private void moveTowardTarget()
	{
		// Steps are taken only when cooldown is 0. Setting cooldown to 1 below lets update's
		// decrement return it to 0, so a step is taken on every call.
		if(cooldown == 0)//每次都减到0才移动
		{
			// (0, 0) doubles as "no target", so reaching the target clears both coordinates.
			if(targetX == 0 && targetY == 0)//如果没目标XY
			{
				return;
			}

			if(targetY - posY[0] > 0) //如果Y目标位置大于移动Y位置
			{
				behaviorFlags |= 2;//设置第1位
			}

			else
			{
				behaviorFlags &= ~2;//清除第1位
			}

			if(targetX - posX[0] > 0)//如果X目标位置大于移动X位置
			{
				flags[0] &= ~1;//清除第0位
			}

			else
			{
				flags[0] |= 1;//设置第0位
			}

			// Each axis moves at most 5 px per step: from x 10 toward 22 the path is 15, 20, 22.
			if(GameCanvas.abs(targetX - posX[0]) > 5)//如果目标移动图画X值的绝对超过5
			{
				posX[0] += GameCanvas.sign(targetX - posX[0]) * 5;
			}

			else
			{
				posX[0] += (targetX - posX[0]);//X移动位置
			}

			// The y difference is taken before moving so resort gets the direction of the whole
			// remaining move.
			int stepY = targetY - posY[0];

			if(GameCanvas.abs(targetY - posY[0]) > 5)//如果目标移动图画Y值的绝对超过5
			{
				posY[0] += GameCanvas.sign(targetY - posY[0]) * 5;
			}

			else
			{
				posY[0] += targetY - posY[0];//Y移动位置
			}

			//如果Y有变化
			if(stepY != 0)
			{
				GameCanvas.resort(sortSlot, stepY > 0);
			}

			//如果目标点不等于移动点
			if(targetX != posX[0] || targetY != posY[0])
			{
				// While the actor is still on its way, scriptStage 1 is kept and the walk frames
				// are shown; arrival resets scriptStage to 0 and shows the downward idle frame.
				GameCanvas.scriptStage = 1;
				cooldown = 1;

				//状态行动
				setAnimState(1);
				return;
			}

			//到达目的地
			targetX = 0;
			targetY = 0;
			GameCanvas.scriptStage = 0;

			//恢复静止
			behaviorFlags |= 2;
			setAnimState(0);
		}
	}

	private void checkBoundaries()//检查边界
	{
		// getBounds returns the shared boundsBuf, so the edits below change that buffer in place
		// until the next bounds call.
		int[] bounds = getBounds(0);//获取它的边界

		for(int j = 0; j < 4; j++)//边界的循环
		{
			int sign = j < 2 ? 1 : -1;

			// Left and top (j < 2) move out by 5 px and right and bottom (sign -1) move out by 5
			// px, so the body box grows 5 px on every side.
			bounds[j] -= (sign * 5);

			if((sign * bounds[j]) <= (sign * GameCanvas.viewRects[1][j]))
			{
				reachedEnd = true;

				// The camera target in viewRects[3] shifts 88 px in the direction of the touched
				// edge, clamped to the world bounds in viewRects[0], and keeps the view width. For
				// example, with view 100..196, a body box left edge of 98 and world left 0, the
				// target becomes 12..108.
				if((sign * (GameCanvas.viewRects[1][j] - (sign * 88))) >= (sign * GameCanvas.viewRects[0][j]))
				{
					GameCanvas.viewRects[3][(j + 2) % 4] = GameCanvas.viewRects[1][j] - (sign * 88)
							+ (GameCanvas.viewRects[1][(j + 2) % 4] - GameCanvas.viewRects[1][j]);

					GameCanvas.viewRects[3][j] = GameCanvas.viewRects[1][j] - (sign * 88);
				}

				else
				{
					GameCanvas.viewRects[3][(j + 2) % 4] = GameCanvas.viewRects[0][j]
							+ (GameCanvas.viewRects[1][(j + 2) % 4] - GameCanvas.viewRects[1][j]);

					GameCanvas.viewRects[3][j] = GameCanvas.viewRects[0][j];
				}
			}
		}
	}

	private void updateActing()
	{
		if(GameCanvas.chapter != 0)//章节不为0时
		{
			mode = 5;
		}

		// Each unit owns one bit of movingMask, and the bit is cleared once read, so a walk
		// request starts only one walk.
		if((GameCanvas.movingMask & (1L << unitIndex)) != 0)//若有这个id则去掉
		{
			//清除该位
			GameCanvas.movingMask = GameCanvas.movingMask ^ (1L << unitIndex);

			if(targetX == 0 && targetY == 0)
			{
				mode = 6;//走向玩家
			}

			else
			{
				mode = 7;//走向目标点
			}

			flags[0] &= ~4;

			//隐藏气泡槽
			flags[firstSpecial] |= 0x0004;
			flags[secondSpecial] |= 0x0004;

			GameCanvas.drawFlags &= ~(1 << 16);
		}

		switch(mode)
		{
			case 0:
				// Idle NPCs reset behaviorFlags to 2 and show the idle state read from their
				// record.
				behaviorFlags = 2;
				//状态为安静时
				setAnimState(startMode);

				//隐藏气泡槽
				flags[firstSpecial] |= 0x0004;
				flags[secondSpecial] |= 0x0004;
				break;
			case 3: //执行
			{
				int reaction = 0;
				int gain = 0;
				// Menus 3 to 6 map to groups 0 to 3, and column is the highlighted option.
				// pairCounts packs a 2-bit level per column: column 2 uses bits 4 and 5.
				int group = GameCanvas.menuIndex - 3;
				byte column = GameCanvas.menuInfo[GameCanvas.menuIndex][1];

				if(cooldown == 8)
				{
					if(GameCanvas.menuIndex <= 6)
					{

						int level = (GameCanvas.pairCounts[unitIndex][group] >> (column << 1)) & 3;
						if(level < 2)
						{
							// Preferences are indexed from levelId - 1. An option set for this
							// group gives +1. Otherwise, group 0 checks group 2's entry and group
							// 2 checks group 0's entry for -1, while groups 1 and 3 always give -1
							// at levels below 2.
							if((GameCanvas.preferences[(levelId - 1) * 4 + group] & (1 << column)) != 0)
							{
								// reaction +1, 0 or -1 selects bubble frame 10, 9 or 8 and socialFrames
								// entry 1, 2 or 3 of the row.
								reaction = 1;
							}

							else if((group == 0 && (GameCanvas.preferences[(levelId - 1) * 4 + group + 2] & (1 << GameCanvas.menuInfo[GameCanvas.menuIndex][1])) != 0)
									|| (group == 2 && (GameCanvas.preferences[(levelId - 1) * 4 + group - 2] & (1 << GameCanvas.menuInfo[GameCanvas.menuIndex][1])) != 0)
									|| (group == 3 || group == 1))
							{
								reaction = -1;
							}
						}

						else
						{
							reaction = 0;
						}

						showFrame(secondSpecial, 9 + reaction);//显示反应气泡

						setFirstFrame(GameCanvas.socialFrames[(GameCanvas.menuIndex - 3) * 4 + (2 - reaction)] & 0xFF);

						// When the reaction animation has reached its end, cooldown is set to 0 so
						// the next call applies the result; otherwise update keeps counting down.
						if(isAnimDone())
						{
							cooldown = 0;
						}

						break;
					}

					if(GameCanvas.menuIndex <= 9)
					{
						// Menus 7 to 9 show one of the two alternative frames at offsets 2 and 3
						// of the column, chosen at random.
						setFirstFrame(GameCanvas.actionFrames[GameCanvas.menuIndex - 7][GameCanvas.menuInfo[GameCanvas.menuIndex][1] * 5 + 2
								+ GameCanvas.abs(GameCanvas.random.nextInt() % 2)]
								& 0xFF);

						if(isAnimDone())
						{
							cooldown = 0;
						}
					}

					break;
				}

				if(cooldown == 0)
				{
					if(GameCanvas.menuIndex <= 6)
					{
						int level = (GameCanvas.pairCounts[unitIndex][group] >> (column << 1)) & 3;

						gain = 0;

						// The gain comes from the bubble frame now showing: above 9 gives 10 at
						// level 0, 5 at level 1 and 0 at higher levels, below 9 gives -5, and
						// exactly 9 gives 0.
						if(frameIndex[secondSpecial] > 9)
						{
							if(level == 0)//匹配等级0
							{
								gain = 10;//匹配等级0时为10
							}

							else if(level == 1)//匹配等级1
							{
								gain = 5;//匹配等级1时为5
							}
						}

						else if(frameIndex[secondSpecial] < 9)
						{
							gain = -5;
						}

						// Levels rise by one per use and stop at 2. For example, level 0 in column
						// 1 clears bits 2 and 3 and then sets 1 << 2.
						if(level < 2)
						{
							//提升匹配等级
							GameCanvas.pairCounts[unitIndex][group] &= ~(3 << (column << 1));
							GameCanvas.pairCounts[unitIndex][group] |= ((level + 1) << (column << 1));
						}

						if(gain != 0)
						{
							// The gain goes to this unit's row-1 stat, and also to row-2 stat
							// levelId while that stat is below 20 and levelId is 1 to 3.
							applyEffect(unitIndex, 1, gain, false);

							//如果id在1和3之间，而且第2列小于20
							if(levelId >= 1 && levelId <= 3 && GameCanvas.statBytes[2][levelId] < 20)
							{
								applyEffect(levelId, 2, gain, false);
							}

							//菜单6额外加成
							if(GameCanvas.menuIndex == 6)
							{
								applyEffect(8, 0, 5, false);
							}

							//播放反馈音效
							GameCanvas.playSound(gain > 0 ? 1 : 3);//积极正面/不积极不正面
						}

						else
						{
							GameCanvas.playSound(2);//无响应
						}
					}

					else if(GameCanvas.menuIndex <= 9)
					{
						// actionEffects holds, per column, a count byte followed by that many (what,
						// value) pairs. Earlier columns are skipped to reach the chosen one.
						int pos = 0;

						int i;
						// Example: if column 0 holds a count of 2, skipping it moves pos past 1 +
						// 2 * 2 = 5 bytes, so column 1's count is read at index 5.
						for(i = 0; i < column; i++)
						{
							byte len = GameCanvas.actionEffects[GameCanvas.menuIndex - 7][pos++];

							pos += (2 * len);
						}

						byte count = GameCanvas.actionEffects[GameCanvas.menuIndex - 7][pos++];

						//逐项应用效果
						for(i = 0; i < count; i++)
						{
							byte what = GameCanvas.actionEffects[GameCanvas.menuIndex - 7][pos++];
							byte val = GameCanvas.actionEffects[GameCanvas.menuIndex - 7][pos++];

							// what below 11 is a stat in row 0, 11 is money, 13 is this unit's
							// row-1 stat and 14 is cooldowns. Other values are ignored.
							if(what < 11)
							{
								applyEffect(what, 0, val, false);
							}

							else if(what == 11)
							{
								applyEffect(0, 3, val, false);
							}

							else if(what == 13)
							{
								applyEffect(unitIndex, 1, val, false);
							}

							else if(what == 14)
							{
								GameCanvas.cooldowns[unitIndex] += val;
							}
						}
					}

					// After the result is applied, the bubble is hidden, bit 16 is cleared, the
					// NPC goes idle and the player picks a target again from this NPC's position.
					flags[secondSpecial] |= 0x0004;

					GameCanvas.drawFlags &= ~(1 << 16);

					mode = 0;

					target = null;

					hero.chooseTarget(posX[0], posY[0]);
				}

				break;
			}
			case 4: //被选中
				// Both markers are hidden, and then setSlotPos shows firstSpecial again with frame
				// 3, so only the bubble slot stays hidden.
				flags[firstSpecial] |= 0x4;

				flags[secondSpecial] |= 0x4;

				showFrame(firstSpecial, 3);

				// The body switches to the idle frames once its current animation reaches the last
				// step.
				if(isAnimDone())
				{
					setAnimState(0);
				}

				break;
			case 5:
				moveTowardTarget();
				break;
			case 6:
			case 7: //走向玩家或目标点
			{
				// The NPC stops chasing within 7 px (squared distance under 49), stays in mode 6
				// and has the player pick targets from its position. Otherwise targetX/targetY
				// follow the player on each call.
				if(mode == 6 && distanceSquared(posX[0], posY[0], hero.posX[0], hero.posY[0]) < (7 * 7))
				{
					hero.chooseTarget(posX[0], posY[0]);
					break;
				}

				if(mode == 6)
				{
					targetX = hero.posX[0];
					targetY = hero.posY[0];
				}

				moveTowardTarget();  //向目标移动

				// moveTowardTarget zeroes the target on arrival. Setting bit 4 then hides the NPC
				// from draw and makes resolveMove and chooseTarget skip it.
				if((targetX == 0) && (targetY == 0)) //到达目标
				{
					if(target == this)
					{
						target = null;
					}

					flags[0] |= 4;
				}

				break;
			}
			default:
				break;
		}

		// A pending counter shows its frame in the bubble slot, except that a selected NPC shows
		// frame 5.
		if(GameCanvas.actorCounters[unitIndex] != 0)
		{
			if(mode != 4)  //未被选中
			{
				showFrame(secondSpecial, GameCanvas.actorCounters[unitIndex]);
			}

			else
			{
				showFrame(secondSpecial, 5);
			}
		}

		advanceFrame(firstSpecial);
		advanceFrame(secondSpecial);
	}

	/**
	 * Queues a HUD popup in the first idle effects row and applies the change at once. Row layout:
	 * [0] state, [1] frame countdown, [2] index, [3] stat row, with type 3 meaning money and clock.
	 */
	public static void applyEffect(int stat, int type, int amount, boolean silent)
	{
		// When all eight rows are busy, free stays 0, and later writes in this method go to row 0.
		int free = 0;

		for(int j = 0; j < 8; j++)
		{
			if(effects[j][0] == 0)
			{
				effects[j][2] = (byte)stat;
				effects[j][3] = (byte)type;
				effectAmounts[j] = amount;

				free = j;
				break;
			}
		}

		if(type != 3)
		{
			// Rows 0 to 2 are clamped to 0..100: a stat at 95 given +10 receives 5, and the popup
			// amount records that 5.
			if(GameCanvas.statBytes[type][stat] + amount < 0)
			{
				amount = -GameCanvas.statBytes[type][stat];
				effectAmounts[free] = amount;
			}

			else if((GameCanvas.statBytes[type][stat] + amount) > 100)
			{
				amount = 100 - (GameCanvas.statBytes[type][stat]);
				effectAmounts[free] = amount;
			}

			GameCanvas.statBytes[type][stat] += amount;//和属性相加

			// Row-1 changes request a redraw with bit 16 and show no popup. Other rows show a
			// popup unless silent, or unless the change is stat 10 of row 0.
			if(type == 1)
			{
				GameCanvas.drawFlags |= (1 << 16);
			}

			else
			{
				if(!silent && !((stat == 10) && (type == 0))) //不是0和10
				{
					effects[free][0] = 1;
				}
			}
		}

		else
		{
			// Money and clock changes are not clamped. States 5 and 6 animate the money and the
			// clock in drawHud.
			GameCanvas.resources[stat] += amount;

			if(!silent)
			{
				if(stat == 0)
				{
					effects[free][0] = 5;
					effects[free][1] = 1;
				}

				else if(stat == 1)
				{
					effects[free][0] = 6;
					effects[free][1] = 1;
				}
			}
		}
	}

	/**
	 * Pairs effect row i with slot i, so it relies on slotCount being at most 8. drawFlags bits 18
	 * to 23 act as repaint requests that are consumed once handled.
	 */
	public final void drawHud()//HUD
	{
		int moneyRemainder = 0;
		int clockRemainder = 0;

		// The top bar is redrawn on request or when the weekday computed by the last clock draw
		// changes, and the money and clock are then redrawn on top.
		if(((GameCanvas.drawFlags & (1 << 18)) != 0) || (weekday != lastWeekday))//需要重绘或星期变化
		{
			lastWeekday = weekday;

			if(GameCanvas.chapter == 0)
			{
				GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 41, 48, 32, 0, 0, 0);

				GameCanvas.drawFlags |= (1 << 21) | (1 << 22);//请求重绘第21、22位
			}

			else
			{
				GameCanvas.screenGraphics.setColor(0);
				GameCanvas.screenGraphics.fillRect(0, 0, 96, 11);//清空该区域
			}

			GameCanvas.drawFlags &= ~(1 << 18);//取消位18
		}

		if((GameCanvas.drawFlags & (1 << 19)) != 0)//检查位19
		{
			if(GameCanvas.chapter == 0)
			{
				GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 39, 48, 32, 0, 0, 0);
			}

			else
			{
				GameCanvas.screenGraphics.setColor(0);
				GameCanvas.screenGraphics.fillRect(0, 54, 96, 11);//清空该区域
			}

			GameCanvas.drawFlags &= ~(1 << 19);//去掉位19
		}

		// In any chapter other than 0, only the two bars are cleared, and no popups, money or
		// clock are drawn.
		if(GameCanvas.chapter != 0)//章节不等于0
		{
			return;
		}

		if((GameCanvas.drawFlags & (1 << 20)) != 0)//检查位20
		{
			GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 40, 48, 32, 0, 0, 0);
			GameCanvas.setLabels(92, 50, 1, 1);
			GameCanvas.drawLabels();
			GameCanvas.drawFlags |= (1 << 23);//设置位23
			GameCanvas.drawFlags &= ~(1 << 20);
		}

		else
		{
			GameCanvas.drawFlags &= ~(1 << 23);
		}

		for(int i = 0; i < slotCount; i++)
		{
			byte value = 0;

			switch(effects[i][0])
			{
				case 0:
					effectAmounts[i] = 0;
					flags[i] |= 4;
					break;
				// A new popup locks input, shows at (96, 24) and then counts 5 calls in state 3
				// before going idle.
				case 1:
					GameCanvas.lockInput(10);
					flags[i] &= ~4;
					posX[i] = 96;
					posY[i] = 24;
					// The value is the stat after applyEffect has already added the change.
					value = GameCanvas.statBytes[effects[i][3]][effects[i][2]];

					effects[i][0] = 3;
					effects[i][1] = 5;
					break;
				case 3:
					value = GameCanvas.statBytes[effects[i][3]][effects[i][2]];

					if(effects[i][1] == 0)
					{
						effects[i][0] = 0;
					}

					break;
				case 5:
					GameCanvas.drawFlags |= (1 << 18) | (1 << 21);
					// Eases the remaining difference toward 0: with 30 and countdown 1 it becomes
					// 15, then 0 at countdown 0. The display shows the money minus this remainder.
					effectAmounts[i] -= effectAmounts[i] / (effects[i][1] + 1);
					moneyRemainder = effectAmounts[i];

					if(effects[i][1] == 0)
					{
						effects[i][0] = 0;
					}

					break;
				case 6:
					// Same easing as for money, applied to the clock display.
					effectAmounts[i] -= effectAmounts[i] / (effects[i][1] + 1);
					clockRemainder = effectAmounts[i];

					GameCanvas.drawFlags |= (1 << 22);

					if(effects[i][1] == 0)
					{
						effects[i][0] = 0;
					}

					break;
				default:
					break;
			}

			if(effects[i][0] >= 1 && effects[i][0] <= 3)
			{
				// Rows are drawn 14 px apart by row index. The label string is 74 + stat for row 0
				// and 83 + stat for row 2.
				GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 3, posX[i], posY[i] + i * 14, 0, 0, 0);

				int id = 0;

				if(effects[i][3] == 0)
				{
					id = 74 + effects[i][2];
				}

				else if(effects[i][3] == 2)
				{
					id = 83 + effects[i][2];
				}

				GameCanvas.font.drawText(GameCanvas.screenGraphics, GameCanvas.getString(1, id) + ": " + value,
						posX[i] - 33, posY[i] + i * 14 - 2, 3);
			}

			// Countdowns drop once per call for every row, after its state has been handled.
			if(effects[i][1] > 0)
			{
				effects[i][1]--;
			}
		}

		if((GameCanvas.drawFlags & (1 << 21)) != 0)//绘制数值
		{
			GameCanvas.font.drawMode = 0;
			GameCanvas.font.drawText(GameCanvas.screenGraphics, "" + (GameCanvas.resources[0] - moneyRemainder), 95, 3, 24);

			GameCanvas.drawFlags &= ~(1 << 21);//去掉第21位
		}

		if((GameCanvas.drawFlags & (1 << 22)) != 0)//绘制时钟
		{
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(2, 1, 33, 9);

			// resources[1] counts minutes. For example, 835 gives hour 13, shown as 01, minutes
			// 55, and the second of frames 36 and 37; hour 0 shows as 12.
			int hours = ((GameCanvas.resources[1] - clockRemainder) / 60);
			int[] digits = new int[2];
			digits[0] = ((hours % 12) == 0) ? 12 : hours % 12;
			digits[1] = (GameCanvas.resources[1] - clockRemainder) % 60;

			for(int g = 0; g < 2; g++)
			{
				for(int i = 0; i < 2; i++)
				{
					// i = 0 divides by 10 for the tens digit and i = 1 divides by 1. The x
					// positions are 3 and 8 for hours and 15 and 20 for minutes.
					int digit = (digits[g] / (9 * (1 - i) + 1)) % 10;
					GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 26 + digit, 3 + (g * 2 + i) * 5 + g * 2, 2, 0, 0, 0);
				}
			}

			GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 38, 12, 2, 0, 0, 0);
			GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 36 + ((hours / 12) % 2), 25, 2, 0, 0, 0);

			// The clip keeps the bar redraw inside the small box where the day name is then
			// written.
			GameCanvas.screenGraphics.setClip(40, 4, 16, 6);
			GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 41, 48, 32, 0, 0, 0);

			GameCanvas.font.drawMode = 0;
			GameCanvas.font.drawText(GameCanvas.screenGraphics, GameCanvas.getBytes(1, 171 + ((hours / 24) % 7)), 40, 4, 20);

			// Stored here and compared with lastWeekday on the next call, so a change of day
			// triggers the full bar redraw.
			weekday = ((hours / 24) % 7);

			GameCanvas.drawFlags &= ~(1 << 22);
		}
	}

	private int resolveMove(int candX, int candY)
	{
		// The body's bounds at the candidate point must lie inside viewRects[0], and y may not
		// exceed 124.
		if(candY > 124)//超出下边界
		{
			return 1;
		}

		if(!contains(computeBounds(0, candX, candY), GameCanvas.viewRects[0]))//是否在视野内
		{
			return 1;
		}

		for(int i = 0; i < GameCanvas.zoneData.length; i++)//区域检测
		{
			// Zones block movement. On a hit, insideZone is run again from the current position
			// with the adjust flag so that targetX/targetY slide along the crossed edge.
			if(insideZone(candX, candY, GameCanvas.zoneData[i], false))
			{
				targetX = candX;
				targetY = candY;

				insideZone(posX[0], posY[0], GameCanvas.zoneData[i], true);

				return 2;
			}
		}

		for(Actor actor = GameCanvas.rootActor; actor != null; actor = actor.next)
		{
			// Visible actors of kind 3 or higher within 6 px (squared distance under 36) block the
			// move.
			if((actor.kind >= 3) && ((actor.flags[0] & 0x0004) == 0) && (distanceSquared(candX, candY, actor.posX[0], actor.posY[0]) < 36))
			{
				return 3;
			}
		}

		return 0;
	}

	/**
	 * Looks for the nearest visible NPC within 14 px (squared distance under 196) and a door zone
	 * containing the point. If a target already exists the zone wins, otherwise the NPC wins.
	 */
	public final void chooseTarget(int castX, int castY)
	{
		Actor nearest = null;
		int nearestDist = 32768;
		int zoneIndex = -1;
		byte selectZone = 0;
		byte selectNearest = 0;

		// Outside chapter 0 nothing is selected and the current selection is left unchanged.
		if(GameCanvas.chapter != 0)//章节不为0时直接返回
		{
			return;
		}

		for(Actor actor = GameCanvas.rootActor; actor != null; actor = actor.next)
		{
			if(actor.kind == 3 && (actor.flags[0] & 4) == 0)//不隐藏就改变选项
			{
				int dist = distanceSquared(castX, castY, actor.posX[0], actor.posY[0]);

				if(dist < nearestDist && dist < 196)//更近且在范围内
				{
					nearest = actor;//选项
					nearestDist = dist;//距离
				}
			}
		}

		for(int i = 0; i < GameCanvas.doorData.length; i++)//检测所在的区域
		{
			if(insideZone(castX, castY, GameCanvas.doorData[i], false))
			{
				// Any zone other than the selected one takes priority. For example, a point in
				// zones 1 and 2 with 1 selected picks 2, and the selected zone is kept only when
				// no other zone contains the point.
				if(selectedIndex == i)
				{
					if(zoneIndex == -1)
					{
						zoneIndex = i;
					}
				}

				else
				{
					zoneIndex = i;
				}
			}
		}

		if(target != null)
		{
			if(zoneIndex != -1)
			{
				selectZone = 1;
			}

			else if(nearest != null)
			{
				selectNearest = 1;
			}
		}

		else
		{
			if(nearest != null)
			{
				selectNearest = 1;
			}

			else if(zoneIndex != -1)
			{
				selectZone = 1;
			}
		}

		if(selectZone != 0)
		{
			// Only a newly entered zone parses its header, leaving selectedCursor at the option
			// count for the confirm key.
			if(selectedIndex != zoneIndex)
			{
				selectedIndex = zoneIndex;
				selectedCursor = 0;

				byte itemFlags = GameCanvas.itemData[selectedIndex][selectedCursor++];

				if((itemFlags & 1) == 0)
				{
					if(GameCanvas.selectedPair[0] != 0)//匹配的对象
					{
						int markerFrame = GameCanvas.itemData[selectedIndex][selectedCursor++] & 0xFF; //热点数据
						int px = (GameCanvas.itemData[selectedIndex][selectedCursor++] & 0xFF) << 1;
						int py = (GameCanvas.itemData[selectedIndex][selectedCursor++] & 0xFF) << 1;

						int marker;
						// Marker frame 6 uses the view's firstSpecial slot and any other frame
						// uses secondSpecial. Header bit 4 clears the marker's facing bit, and
						// otherwise it is set. The coordinates are stored halved and doubled on
						// reading.
						if(markerFrame != 6)
						{
							marker = scene.secondSpecial;
						}

						else
						{
							marker = scene.firstSpecial;
						}

						if((itemFlags & 4) == 0)
						{
							scene.flags[marker] |= 1;
						}

						else
						{
							scene.flags[marker] &= ~1;
						}

						scene.setSlotPos(marker, markerFrame, px, py);
					}

					else
					{
						// The marker's frame and position bytes are skipped so the cursor still
						// lands on the option count.
						selectedCursor += 3;
					}
				}

				selectedCursor++;
			}
		}

		else if(selectedIndex != -1) //离开区域
		{
			// Leaving all zones hides both view markers and the player's bubble.
			scene.flags[scene.firstSpecial] |= 0x04;
			scene.flags[scene.secondSpecial] |= 0x04;

			scene.flags[scene.secondSpecial] &= ~1;

			flags[secondSpecial] |= 0x04;//开始隐藏，不显示图像

			selectedIndex = -1;
		}

		if(selectNearest != 0)//NPC转换选项
		{
			if(target != null)
			{
				// The previous target goes back to idle before the new one enters the selected
				// mode 4.
				target.mode = 0;
			}

			// nearest is non-null here because selectNearest is set only when it is.
			nearest.mode = 4;

			target = nearest;//设为当前目标

			// The HUD actor's cooldown and scroll position are reset, and bit 16 requests a
			// redraw.
			GameCanvas.hudActor.cooldown = 10;
			GameCanvas.hudActor.scrollPos = 0;

			GameCanvas.drawFlags |= (1 << 16);//设置位16
		}

		else if(target != null && target.mode == 4)//没有选项且目标处于选中状态
		{
			// Nothing is near any more, so the selection is dropped and bit 16 is cleared.
			GameCanvas.drawFlags &= ~(1 << 16);
			target.mode = 0;
			target = null;//没目标
		}
	}

	private void showFrame(int i, int frame)//在角色位置显示指定槽的动画，气泡槽上移32
	{
		int y = posY[0];

		if(i == secondSpecial)
		{
			y -= 32;
		}

		setSlotPos(i, frame, posX[0], y);
	}

	public final void setSlotPos(int i, int frame, int x, int y)
	{
		setFrame(i, frame);
		posX[i] = x;
		posY[i] = y;

		// Clearing bit 4 makes a hidden slot visible again.
		flags[i] &= ~4;
	}

	/**
	 * Moves the view, its size kept, so that x, y is at its centre inside the bounds
	 * viewRects[0], and the camera target with it, so nothing scrolls.
	 */
	public final void centerView(int x, int y)
	{
		for(int axis = 0; axis < 2; axis++)
		{
			int size = GameCanvas.viewRects[1][axis + 2] - GameCanvas.viewRects[1][axis];
			// Example: view size 96 inside bounds 0..300. Centring on x 50 gives left 2, while x
			// 10 would give -38, which is clamped to 0.
			int low = Math.max(GameCanvas.viewRects[0][axis], Math.min((axis == 0 ? x : y) - size / 2, GameCanvas.viewRects[0][axis + 2] - size));

			GameCanvas.viewRects[1][axis] = GameCanvas.viewRects[3][axis] = low;
			GameCanvas.viewRects[1][axis + 2] = GameCanvas.viewRects[3][axis + 2] = low + size;
		}
	}

	//执行热点：普通热点切换场景，脚本热点保存状态并播放动作
	public final void activateHotspot(int hotspot)
	{
		// Hotspot record layout: byte 0 is the menu action, bytes 1 and 2 are the flag short, and
		// the optional fields read below follow in order.
		hotspotPos = 1;
		// The used bit is recorded under the current location, before a plain hotspot can change
		// it.
		GameCanvas.usedHotspots[GameCanvas.location] |= 1 << hotspot;
		GameCanvas.scriptStage = 2;
		activeHotspot = hotspot;

		short hotspotFlags = GameCanvas.readShort(GameCanvas.hotspotData[hotspot], hotspotPos);
		hotspotPos += 2;

		// Without 0x80 the hotspot only changes game state and, unless 0x100 is set, location,
		// then sets resumeMode.
		if((hotspotFlags & 0x80) == 0)
		{
			GameCanvas.stateStep = 0;
			GameCanvas.gameState = GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF;

			if((hotspotFlags & 0x100) == 0)
			{
				GameCanvas.location = GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF;
			}

			resumeMode = true;
			return;
		}

		//保存玩家位置，动作结束后恢复
		savedPos[0][0] = posX[0];
		savedPos[0][1] = posY[0];

		if((hotspotFlags & 0x400) == 0)
		{
			// These two bytes hold the money amount that finishScript reads at fixed offset 3 when
			// 0x400 is clear.
			hotspotPos += 2;
		}

		if((hotspotFlags & 0x200) == 0)
		{
			short minutes = GameCanvas.readShort(GameCanvas.hotspotData[activeHotspot], hotspotPos);
			hotspotPos += 2;
			// The time cost is added to the clock, in minutes.
			applyEffect(1, 3, minutes, false);
		}

		// Bits 1 and 4 each allow a player frame, with a position unless bit 2 or bit 8 is set,
		// and the second one overrides the first.
		if((hotspotFlags & 1) == 0)
		{
			setFirstFrame(GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF);

			if((hotspotFlags & 2) == 0)
			{
				posX[0] = (GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF) << 1;
				posY[0] = (GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF) << 1;
			}
		}

		if((hotspotFlags & 4) == 0)
		{
			setFirstFrame(GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF);

			if((hotspotFlags & 8) == 0)
			{
				posX[0] = (GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF) << 1;
				posY[0] = (GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF) << 1;
			}
		}

		if((hotspotFlags & 0x10) == 0)
		{
			//保存视图槽的状态，动作结束后恢复
			savedSlot = GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF;
			savedPos[1][0] = scene.posX[savedSlot];
			savedPos[1][1] = scene.posY[savedSlot];
			savedBytes[0] = scene.frameIndex[savedSlot];
			savedBytes[1] = scene.subFrame[savedSlot];
			savedBytes[2] = scene.frameTimer[savedSlot];
			savedBytes[3] = (byte)(scene.flags[savedSlot] & 3);

			scene.setFrame(savedSlot, GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF);
			GameCanvas.dirty = true;

			if((hotspotFlags & 0x20) == 0)
			{
				scene.posX[savedSlot] = (GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF) << 1;
				scene.posY[savedSlot] = (GameCanvas.hotspotData[hotspot][hotspotPos++] & 0xFF) << 1;
			}
		}

		else
		{
			savedSlot = -1;
		}

		// Bit 0x8000 makes the player face -x.
		if((hotspotFlags & 0x8000) != 0)
		{
			flags[0] |= 1;
		}

		else
		{
			flags[0] &= ~1;
		}

		// At location 0, some hotspots play a sound of their own.
		if(GameCanvas.location == 0)
		{
			if(hotspot == 0)
			{
				GameCanvas.playSound(7);
				return;
			}

			if(hotspot == 1 || hotspot == 2)
			{
				GameCanvas.playSound(5);
				return;
			}

			if(hotspot == 4)
			{
				GameCanvas.playSound(6);
			}
		}
	}

	//恢复脚本动作前保存的状态并应用热点效果
	private void finishScript()
	{
		// Depends on hotspotPos left by activateHotspot, which points at the effect list (a count
		// byte, then stat and amount pairs). Nothing may move hotspotPos in between.
		posX[0] = savedPos[0][0];
		posY[0] = savedPos[0][1];

		if(savedSlot != -1)
		{
			scene.posX[savedSlot] = savedPos[1][0];
			scene.posY[savedSlot] = savedPos[1][1];
			scene.frameIndex[savedSlot] = savedBytes[0];
			scene.subFrame[savedSlot] = savedBytes[1];
			scene.frameTimer[savedSlot] = savedBytes[2];
			scene.flags[savedSlot] &= ~3;
			scene.flags[savedSlot] |= savedBytes[3];
			savedSlot = -1;
			GameCanvas.dirty = true;
		}

		short hotspotFlags;
		// The money amount sits at fixed offset 3 and does not depend on hotspotPos.
		if(((hotspotFlags = GameCanvas.readShort(GameCanvas.hotspotData[activeHotspot], 1)) & 0x400) == 0)
		{
			applyEffect(0, 3, GameCanvas.readShort(GameCanvas.hotspotData[activeHotspot], 3), false);
		}

		// The effect list is a signed count byte followed by (stat, amount) byte pairs, all
		// applied to row 0.
		byte count = GameCanvas.hotspotData[activeHotspot][hotspotPos++];

		for(int i = 0; i < count; i++)
		{
			applyEffect(GameCanvas.hotspotData[activeHotspot][hotspotPos++], 0, GameCanvas.hotspotData[activeHotspot][hotspotPos++], false);
		}
	}

	/**
	 * Squared distance avoids a square root, so callers compare it with squared radii such as 36,
	 * 49 and 196.
	 */
	private static int distanceSquared(int x1, int y1, int x2, int y2)
	{
		return ((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1));
	}

	/**
	 * The zone is a list of (x, y) byte pairs, halved and offset by the world origin. A point is
	 * inside when it lies on the non-negative side of every edge, so the edges must all wind the
	 * same way. With the flag, the first failing edge adjusts targetX/targetY instead.
	 */
	private boolean insideZone(int x, int y, byte[] zone, boolean flag)
	{
		//位置初始化
		int ax, ay, bx, by;
		int originX = GameCanvas.viewRects[0][0];
		int originY = GameCanvas.viewRects[0][1];

		for(int i = 0; i < zone.length; i += 2)
		{
			ax = ((zone[i] & 0xFF) << 1) + originX;
			ay = ((zone[i + 1] & 0xFF) << 1) + originY;
			bx = ((zone[(i + 2) % zone.length] & 0xFF) << 1) + originX;
			by = ((zone[(i + 3) % zone.length] & 0xFF) << 1) + originY;

			if(((bx - ax) * (y - by) - (by - ay) * (x - bx)) < 0)
			{
				if(flag)
				{
					if(targetX != x && bx != ax)                           //用于计算最近的点在一个非水平边缘
					{
						// The target slides along the edge direction. For example, with an edge
						// spanning dx 20 and dy 10 and a move of 6 in x, t = 3 and targetY = y +
						// 4, the extra 1 coming from sign(t).
						int t = (targetX - x) * (by - ay) / (bx - ax);
						targetY = y + t + GameCanvas.sign(t);
					}

					else if(targetY != y && by != ay)                 //用于计算最近的点在一个非垂直边缘
					{
						int t = (targetY - y) * (bx - ax) / (by - ay);
						targetX = x + t + GameCanvas.sign(t);
					}
				}

				return false;
			}
		}

		return true;
	}

	public final void setFrame(int i, int frame)
	{
		// The cached sprite is refreshed first, and frames outside the sprite's animation table
		// are ignored.
		sprites[i] = GameCanvas.sprites[spriteIds[i]];

		if((frame < 0) || (sprites[i] == null) || (sprites[i].animLengths == null) || (frame >= sprites[i].animLengths.length))
		{
			return;
		}

		// The animation restarts only when the frame changes, so callers can set the same frame on
		// every call without resetting it.
		if(frame != frameIndex[i])
		{
			frameIndex[i] = (byte)frame;

			subFrame[i] = 0;
			frameTimer[i] = 0;
		}
	}

	public final void setFirstFrame(int frame)//设置第0槽的动画
	{
		setFrame(0, frame);
	}

	//推进指定槽的动画帧
	public final void advanceFrame(int slotIndex)
	{
		sprites[slotIndex] = GameCanvas.sprites[spriteIds[slotIndex]];
		if(sprites[slotIndex] == null)
		{
			return;
		}

		// Static slots (negative timer), paused slots (flag 0x08) and steps with zero delay do not
		// advance.
		if(frameTimer[slotIndex] < 0)
		{
			return;
		}

		if((flags[slotIndex] & 0x08) != 0)
		{
			return;
		}

		int delay;
		if((delay = sprites[slotIndex].getFrameDelay(frameIndex[slotIndex] & 0xFF, subFrame[slotIndex] & 0xFF)) == 0)
		{
			return;
		}

		frameTimer[slotIndex]++;
		// With a delay of 3, the timer reaches 3 on the third call and the sub-frame advances,
		// wrapping at the frame count.
		if(delay > frameTimer[slotIndex])
		{
			return;
		}

		frameTimer[slotIndex] = 0;

		subFrame[slotIndex]++;
		if(((subFrame[slotIndex] & 0xFF)) >= sprites[slotIndex].getFrameCount(frameIndex[slotIndex] & 0xFF))
		{
			subFrame[slotIndex] = 0;
		}
	}

	//推进第0槽的动画
	public final void advance()
	{
		advanceFrame(0);
	}

	private boolean isSlotDone(int slotIndex)
	{
		sprites[slotIndex] = GameCanvas.sprites[spriteIds[slotIndex]];

		// Done means being on the last sub-frame with the timer one short of the delay, or with
		// zero delay. For example, with 4 sub-frames and delay 3, that is sub-frame 3 and timer 2.
		if((subFrame[slotIndex] & 0xFF) != sprites[slotIndex].getFrameCount(frameIndex[slotIndex] & 0xFF) - 1)
		{
			return false;
		}

		int delay;
		if(((delay = sprites[slotIndex].getFrameDelay(frameIndex[slotIndex] & 0xFF, subFrame[slotIndex] & 0xFF)) != 0) && (frameTimer[slotIndex] != delay - 1))
		{
			return false;
		}

		return true;
	}

	//第0槽动画是否播放完
	private boolean isAnimDone()
	{
		return isSlotDone(0);
	}

	public final void draw(Graphics g, int i, int x, int y)
	{
		sprites[i] = GameCanvas.sprites[spriteIds[i]];

		// Hidden slots (bit 4) and slots without a loaded sprite are not drawn.
		if((flags[i] & 0x0004) != 0)
		{
			return;
		}

		if(sprites[i] == null)
		{
			return;
		}
		GameCanvas.drawnActor = this;
		x = (x + posX[i]);
		y = (y + posY[i]);

		sprites[i].drawMode = drawMode[i];

		// Three drawing paths: an animated frame when the timer is non-negative, else the
		// animation frame index, else the single frame in subFrame.
		if(frameTimer[i] >= 0)
		{
			sprites[i].draw(g, frameIndex[i] & 0xFF, subFrame[i] & 0xFF, x, y, flags[i], 0, 0);
		}

		else if(frameIndex[i] != -1)
		{
			sprites[i].draw(g, frameIndex[i] & 0xFF, x, y, flags[i]);
		}

		else if(subFrame[i] != -1)
		{
			sprites[i].drawFrame(g, subFrame[i] & 0xFF, x, y, flags[i], 0, 0);
		}
	}

	public final void drawAt(Graphics g, int i, int x, int y)
	{
		// Subtracting the slot's own position makes the slot appear exactly at x, y.
		draw(g, i, x - posX[i], y - posY[i]);
	}

	//获取它的边界
	public final int[] getBounds(int slotIndex)
	{
		return computeBounds(slotIndex, posX[slotIndex], posY[slotIndex]);
	}

	private int[] computeBounds(int slotIndex, int x, int y)
	{
		sprites[slotIndex] = GameCanvas.sprites[spriteIds[slotIndex]];
		if(sprites[slotIndex] != null)
		{
			if(frameTimer[slotIndex] >= 0)
			{
				sprites[slotIndex].measure(boundsBuf, frameIndex[slotIndex] & 0xFF, subFrame[slotIndex] & 0xFF, x, y, flags[slotIndex], 0, 0);
			}

			else if(frameIndex[slotIndex] != -1)
			{
				sprites[slotIndex].measure(boundsBuf, frameIndex[slotIndex] & 0xFF, x, y);
			}

			else if(subFrame[slotIndex] != -1)
			{
				sprites[slotIndex].getFrameBounds(boundsBuf, subFrame[slotIndex] & 0xFF, x, y, flags[slotIndex], 0, 0);
			}
		}

		return boundsBuf;
	}

	public static boolean intersects(int[] a, int[] b) //检查边界是否一个交集
	{
		// Boxes are left, top, right, bottom, and touching edges count as intersecting.
		if((a[0] <= b[2] && a[2] >= b[0])
				&& (a[1] <= b[3] && a[3] >= b[1]))
		{
			return true;
		}

		return false;
	}

	private static boolean contains(int[] a, int[] b)
	{
		// True when box a lies within box b, edges included.
		if((a[0] >= b[0] && a[1] >= b[1])
				&& (a[2] <= b[2] && a[3] <= b[3]))
		{
			return true;
		}

		return false;
	}
	/**
	 * One-based: it indexes preferences from levelId - 1 and also selects a row-2 stat.
	 */
	public int levelId;
	public int kind;
	/**
	 * Indexes actorCounters, pairCounts and cooldowns, and picks one bit of the 64-bit movingMask.
	 */
	public int unitIndex;
	public int character;
	public int cooldown;
	public int sortSlot;
	public int behaviorFlags;
	public int scrollPos;
	/**
	 * 0 idle, 1 walking, 2 finishing a script, 3 acting, 4 selected, 5 walking to targetX/targetY,
	 * 6 following the player, 7 walking to a set point.
	 */
	public int mode;
	public int startMode;
	public int slotCount;
	public short[] spriteIds;
	public Sprite[] sprites;
	public byte[] frameIndex;
	public byte[] subFrame;
	public byte[] frameTimer;
	public int[] posX;
	public int[] posY;
	public byte[] drawMode;
	public int targetX;  //目标的X
	public int targetY;  //目标的Y
	/**
	 * Bits used here: 0x0001 facing -x, 0x0004 hidden, 0x0008 animation paused, 0x0080 registered
	 * for sorted drawing.
	 */
	public short[] flags;
	public int[] boundsBuf = new int[4]; //缓冲区。
	public int firstSpecial;
	public int secondSpecial;
	public static int[][] savedPos = new int[2][2];
	/**
	 * Links for the actor list that resolveMove and chooseTarget walk from GameCanvas.rootActor.
	 */
	public Actor next;
	public Actor prev;
	public static Actor scene;
	public static Actor hero;
	public static Actor target;
	/**
	 * -1 means no door zone is selected.
	 */
	public static int selectedIndex = -1;
	public static int selectedCursor;
	public static int hotspotPos;
	public static int activeHotspot;
	public static int drawIndex;
	public static int savedSlot;
	public static int[] effectAmounts;
	/**
	 * Eight popup rows of state, countdown, stat index and stat row, paired with effectAmounts.
	 */
	public static byte[][] effects;
	public static boolean reachedEnd;
	public static byte[] savedBytes = new byte[4];
	public static int weekday;
	public static int lastWeekday;
	/**
	 * Set when a plain hotspot has switched game state.
	 */
	public static boolean resumeMode;

	static
	{
		effects = new byte[8][4];
		effectAmounts = new int[8];
		reachedEnd = false;
		weekday = 0;
		lastWeekday = weekday;
	}
}
//实体动作 类 包括精灵的所有动作数据
