import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
   private static int[] CHOICE_OFFSETS = new int[]{0, 3, 5};
   private static int[] MENU_ORDER = new int[]{0, 1, 2, 3, 4, 9, 11, 15, 16, 24};
   private static int[] SPRITE_ORDER0 = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
   private static String statusText;
   private static int[] valueTable;
   private static byte modeFlag;
   private static short[] shortTable;
   public static int screenWidth;
   private static int screenHeight;
   private static int layoutX;
   private static int layoutY;
   private static int layoutWidth;
   private static int layoutHeight;
   public static int difficulty2;
   public static int frameDelta2;
   private static int elapsedShift;
   public static int phase;
   private static Actor[][] actorGrid;
   private static int[] objectTypes;
   private static int targetObject;
   private static int moveSteps;
   private static int[] boxData;
   private static int dataOffset;
   private static int pathCursor;
   private static int[][] collisionGrid;
   private static int[][] atkGrid;
   private static int[][] attackTable;
   private static int[][] hitTable;
   private static int[][] guardTable;
   private static int[][] costGrid;
   private static int[][] baseX;
   private static int[][] baseY;
   /**
    * Per-unit state as used here: [0] and [1] are the position in 1/256 units, [2] and [3] are
    * velocities that advanceUnit scales by frameDelta2 / 1000, and [4] is a weight scaled by 256.
    */
   private static int[] currentState;
   private static int[] heightTable;
   private static int[] anchorX;
   private static byte[][] animData;
   private static int[] anchorY;
   private static int[] calcBuffer;
   public static int boundMaxY;
   private static int boundMinY;
   private static int boundMinX;
   private static int boundMaxX;
   private static int fadeDirection;
   private static int fadeLevel2;
   private static int[] queuedMoves;
   private static int cameraX2;
   private static int cameraLocked;
   private static int targetVelX;
   private static int targetVelY;
   private static int cameraTick;

   /**
    * Runs in four passes over both groups: motion, push-apart, hit tests, then hit delivery. Hits
    * are delivered only after every box pair has been tested, so nothing onHit changes can affect
    * this frame's tests.
    */
   private static void updateUnits() {
      moveSteps = 0;

      while(moveSteps < 2) {
         targetObject = 0;

         while(targetObject < objectTypes[moveSteps]) {
            // All four bound bits start set, so a frozen unit or one without state counts as
            // touching no bound.
            animData[moveSteps][targetObject] = 15;
            currentState = actorGrid[moveSteps][targetObject].getState();
            // Frozen units skip gravity, moves, tweens and advancing, but the later passes do not
            // check isFrozen and still include them.
            if(!actorGrid[moveSteps][targetObject].isFrozen() && currentState != null) {
               // With currentState[4] at 256 and frameDelta2 at 50, the vertical speed gains 35840
               // * 256 >> 8 = 35840, times 50 / 1000 = 1792.
               if(currentState[1] < boundMaxY) {
                  // accelerate downward while airborne
                  currentState[3] = (int)(currentState[3] + (35840L * currentState[4] >> 8) * frameDelta2 / 1000L);
               } else if(costGrid[moveSteps][targetObject] == -1) {
                  // On the floor with no tween running, the unit stops dead.
                  currentState[2] = 0;
                  currentState[3] = 0;
               }

               // Ground moves apply only while y sits exactly on boundMaxY, checked before this
               // frame's advance.
               if(actorGrid[moveSteps][targetObject].pollGroundMove(anchorX, 0) && currentState[1] == boundMaxY) {
                  currentState[2] = anchorX[0];
                  currentState[3] = anchorX[1];
               }

               if(actorGrid[moveSteps][targetObject].pollImpulse(anchorX, 0)) {
                  // The impulse is divided by the weight: 512 << 8 / 256 gives 512, and a weight
                  // of 512 gives 256. currentState[4] must be nonzero.
                  currentState[2] = (int)(((long)anchorX[0] << 8) / (long)currentState[4]);
                  currentState[3] = (int)(((long)anchorX[1] << 8) / (long)currentState[4]);
                  // An impulse cancels any running tween.
                  costGrid[moveSteps][targetObject] = -1;
               } else if(actorGrid[moveSteps][targetObject].pollTween(anchorX, 0)) {
                  // Tween slots: costGrid is the easing kind, collisionGrid the delay, atkGrid the
                  // duration, hitTable and guardTable the x and y distances. The base is the
                  // current position.
                  attackTable[moveSteps][targetObject] = 0;
                  collisionGrid[moveSteps][targetObject] = anchorX[1];
                  atkGrid[moveSteps][targetObject] = anchorX[2];
                  hitTable[moveSteps][targetObject] = anchorX[3];
                  guardTable[moveSteps][targetObject] = anchorX[4];
                  costGrid[moveSteps][targetObject] = anchorX[0];
                  baseX[moveSteps][targetObject] = currentState[0];
                  baseY[moveSteps][targetObject] = currentState[1];
               }

               // The position only advances in these modes; otherwise velocities change but the
               // unit does not move.
               if(difficulty2 == 4 || phase == 4 || phase == 5) {
                  advanceUnit();
               }

               // clear one bit for each bound the unit is touching
               if(currentState[1] == boundMaxY) {
                  // Bit 1 is the floor, 2 is boundMinY, 4 is boundMinX and 8 is boundMaxX. A bit
                  // left set means the unit is clear of that bound, which computeContactOffsets
                  // reads.
                  animData[moveSteps][targetObject] ^= 1;
               }

               if(currentState[1] == boundMinY) {
                  animData[moveSteps][targetObject] ^= 2;
               }

               if(currentState[0] == boundMinX) {
                  animData[moveSteps][targetObject] ^= 4;
               }

               if(currentState[0] == boundMaxX) {
                  animData[moveSteps][targetObject] ^= 8;
               }
            }

            ++targetObject;
         }

         ++moveSteps;
      }

      // push apart overlapping type 0 boxes of units in different groups
      moveSteps = 0;

      while(moveSteps < 2) {
         targetObject = 0;

         while(targetObject < objectTypes[moveSteps]) {
            if((currentState = actorGrid[moveSteps][targetObject].getState()) != null) {
               for(int boxIdx = 0; boxIdx < actorGrid[moveSteps][targetObject].getBoxCount(0); ++boxIdx) {
                  if(actorGrid[moveSteps][targetObject].getBox(0, boxIdx, boxData, dataOffset)) {
                     // pathCursor keeps this unit's box, and the other unit's box is written 5
                     // ints further on so it cannot overwrite it. boxData must hold at least two
                     // 5-int boxes from dataOffset.
                     pathCursor = dataOffset;
                     dataOffset += 5;

                     // Only group 0 is tested against group 1, so each pair is handled once and
                     // units in the same group never push each other.
                     for(int otherGroup = moveSteps + 1; otherGroup < 2; ++otherGroup) {
                        for(int otherIdx = 0; otherIdx < objectTypes[otherGroup]; ++otherIdx) {
                           heightTable = actorGrid[otherGroup][otherIdx].getState();

                           for(int otherBox = 0; otherBox < actorGrid[otherGroup][otherIdx].getBoxCount(0); ++otherBox) {
                              if(actorGrid[otherGroup][otherIdx].getBox(0, otherBox, boxData, dataOffset) && computeContactOffsets(classifyCollision(boxData[dataOffset + 1], boxData[dataOffset + 3], boxData[dataOffset + 2], boxData[dataOffset]), anchorY, otherGroup, otherIdx)) {
                                 // Box offsets are whole units and positions are in 1/256 units,
                                 // so a push of 3 becomes 768.
                                 currentState[0] += anchorY[0] << 8;
                                 currentState[1] += anchorY[1] << 8;
                                 // The tween base moves with the unit; otherwise the running tween
                                 // would pull it back.
                                 if(costGrid[moveSteps][targetObject] != -1) {
                                    baseX[moveSteps][targetObject] += anchorY[0] << 8;
                                    baseY[moveSteps][targetObject] += anchorY[1] << 8;
                                 }

                                 if(costGrid[otherGroup][otherIdx] != -1) {
                                    baseX[otherGroup][otherIdx] += anchorY[2] << 8;
                                    baseY[otherGroup][otherIdx] += anchorY[3] << 8;
                                 }

                                 // onBoundary codes: 8 is the floor, 1 is boundMinY, 2 is
                                 // boundMinX and 4 is boundMaxX.
                                 if(currentState[1] > boundMaxY) {
                                    actorGrid[moveSteps][targetObject].onBoundary(8);
                                    currentState[1] = boundMaxY;
                                    currentState[2] = 0;
                                    currentState[3] = 0;
                                 } else if(currentState[1] < boundMinY) {
                                    actorGrid[moveSteps][targetObject].onBoundary(1);
                                    currentState[1] = boundMinY;
                                    currentState[3] = 0;
                                 }

                                 if(currentState[0] < boundMinX) {
                                    actorGrid[moveSteps][targetObject].onBoundary(2);
                                    currentState[0] = boundMinX;
                                    currentState[2] = 0;
                                 } else if(currentState[0] > boundMaxX) {
                                    actorGrid[moveSteps][targetObject].onBoundary(4);
                                    currentState[0] = boundMaxX;
                                    currentState[2] = 0;
                                 }

                                 // The pushed unit is clamped too, but it gets no onBoundary call.
                                 heightTable[0] += anchorY[2] << 8;
                                 heightTable[1] += anchorY[3] << 8;
                                 if(heightTable[1] > boundMaxY) {
                                    heightTable[1] = boundMaxY;
                                    heightTable[2] = 0;
                                    heightTable[3] = 0;
                                 } else if(heightTable[1] < boundMinY) {
                                    heightTable[1] = boundMinY;
                                    heightTable[3] = 0;
                                 }

                                 if(heightTable[0] < boundMinX) {
                                    heightTable[0] = boundMinX;
                                    heightTable[2] = 0;
                                 } else if(heightTable[0] > boundMaxX) {
                                    heightTable[0] = boundMaxX;
                                    heightTable[2] = 0;
                                 }
                              }
                           }
                        }
                     }

                     // Restores dataOffset for the next box of the same unit.
                     dataOffset -= 5;
                  }
               }
            }

            ++targetObject;
         }

         ++moveSteps;
      }

      // test type 1 boxes against the other group's boxes and queue the hits
      fadeLevel2 = -1;
      // fadeLevel2 stays -1 unless queueMove marks an entry.
      moveSteps = 0;

      while(moveSteps < 2) {
         targetObject = 0;

         while(targetObject < objectTypes[moveSteps]) {
            for(int boxIdx = 0; boxIdx < actorGrid[moveSteps][targetObject].getBoxCount(1); ++boxIdx) {
               if(actorGrid[moveSteps][targetObject].getBox(1, boxIdx, boxData, dataOffset)) {
                  pathCursor = dataOffset;
                  dataOffset += 5;
                  // handleCollisions reads the shared cursors moveSteps, targetObject, pathCursor
                  // and dataOffset set here.
                  handleCollisions();
                  dataOffset -= 5;
               }
            }

            ++targetObject;
         }

         ++moveSteps;
      }

      // With no marked entry, every queued hit is delivered in queue order; otherwise only the
      // marked one is.
      if(fadeLevel2 == -1) {
         for(int queued = 0; queued < fadeDirection; queued += 16) {
            calcBuffer[0] = queuedMoves[queued];
            calcBuffer[1] = queuedMoves[queued + 1];
            calcBuffer[2] = queuedMoves[queued + 2];
            calcBuffer[3] = queuedMoves[queued + 3];
            calcBuffer[4] = queuedMoves[queued + 4];
            calcBuffer[5] = queuedMoves[queued + 5];
            calcBuffer[6] = queuedMoves[queued + 6];
            calcBuffer[7] = queuedMoves[queued + 7];
            anchorY[0] = queuedMoves[queued + 8];
            anchorY[1] = queuedMoves[queued + 9];
            anchorY[2] = queuedMoves[queued + 10];
            anchorY[3] = queuedMoves[queued + 11];
            actorGrid[queuedMoves[queued + 12]][queuedMoves[queued + 13]].onHit(actorGrid[queuedMoves[queued + 14]][queuedMoves[queued + 15]], calcBuffer, anchorY);
         }

         // Delivery empties the queue either way.
         fadeDirection = 0;
         return;
      }

      calcBuffer[0] = queuedMoves[fadeLevel2];
      calcBuffer[1] = queuedMoves[fadeLevel2 + 1];
      calcBuffer[2] = queuedMoves[fadeLevel2 + 2];
      calcBuffer[3] = queuedMoves[fadeLevel2 + 3];
      calcBuffer[4] = queuedMoves[fadeLevel2 + 4];
      calcBuffer[5] = queuedMoves[fadeLevel2 + 5];
      calcBuffer[6] = queuedMoves[fadeLevel2 + 6];
      calcBuffer[7] = queuedMoves[fadeLevel2 + 7];
      anchorY[0] = queuedMoves[fadeLevel2 + 8];
      anchorY[1] = queuedMoves[fadeLevel2 + 9];
      anchorY[2] = queuedMoves[fadeLevel2 + 10];
      anchorY[3] = queuedMoves[fadeLevel2 + 11];
      actorGrid[queuedMoves[fadeLevel2 + 12]][queuedMoves[fadeLevel2 + 13]].onHit(actorGrid[queuedMoves[fadeLevel2 + 14]][queuedMoves[fadeLevel2 + 15]], calcBuffer, anchorY);
      fadeDirection = 0;
   }

   // each queued hit takes 16 ints: 8 of attack data, 4 of contact box, then target and attacker indices
   private static void queueMove(int[] fighterState, int[] boxData, int dataOffset, int targetIndex, int attackerGroup, int attackerIndex) {
      // The third and fourth arguments are the struck unit's group and index, and the last two are
      // the attacker's. queuedMoves must hold 16 ints for every hit queued in a frame.
      queuedMoves[fadeDirection + 0] = fighterState[0];
      queuedMoves[fadeDirection + 1] = fighterState[1];
      queuedMoves[fadeDirection + 2] = fighterState[2];
      queuedMoves[fadeDirection + 3] = fighterState[3];
      queuedMoves[fadeDirection + 4] = fighterState[4];
      queuedMoves[fadeDirection + 5] = fighterState[5];
      queuedMoves[fadeDirection + 6] = fighterState[6];
      queuedMoves[fadeDirection + 7] = fighterState[7];
      queuedMoves[fadeDirection + 8] = boxData[0];
      queuedMoves[fadeDirection + 9] = boxData[1];
      queuedMoves[fadeDirection + 10] = boxData[2];
      queuedMoves[fadeDirection + 11] = boxData[3];
      queuedMoves[fadeDirection + 12] = dataOffset;
      queuedMoves[fadeDirection + 13] = targetIndex;
      queuedMoves[fadeDirection + 14] = attackerGroup;
      queuedMoves[fadeDirection + 15] = attackerIndex;
      if((queuedMoves[fadeDirection + 4] | 512) != 0) {
         fadeLevel2 = fadeDirection;
      }

      fadeDirection += 16;
   }

   /**
    * Tests the attacking box at pathCursor against both box types of every unit in the other
    * group.
    */
   private static void handleCollisions() {
      boolean hasValidContacts0 = false;

      for(int worldOffset0 = 0; worldOffset0 < 2; ++worldOffset0) {
         if(worldOffset0 != moveSteps) {
            for(int type1Idx = 0; type1Idx < objectTypes[worldOffset0]; ++type1Idx) {
               heightTable = actorGrid[worldOffset0][type1Idx].getState();

               for(int hitBoxIdx0 = 0; hitBoxIdx0 < actorGrid[worldOffset0][type1Idx].getBoxCount(0); ++hitBoxIdx0) {
                  if(actorGrid[worldOffset0][type1Idx].getBox(0, hitBoxIdx0, boxData, dataOffset) && classifyCollision(boxData[dataOffset + 1], boxData[dataOffset + 3], boxData[dataOffset + 2], boxData[dataOffset]) != 0) {
                     // The fifth slot of the attacking box selects the attack data.
                     actorGrid[moveSteps][targetObject].getAttackData(calcBuffer, boxData[pathCursor + 4]);
                     computePushOut(boxData[dataOffset + 1], boxData[dataOffset + 3], boxData[dataOffset + 2], boxData[dataOffset], anchorY);
                     // Each call queues at most one hit per attacking box, for the first overlap
                     // found.
                     if(!hasValidContacts0) {
                        queueMove(calcBuffer, anchorY, worldOffset0, type1Idx, moveSteps, targetObject);
                        hasValidContacts0 = true;
                     }
                  }
               }

               for(int hitBoxIdx0 = 0; hitBoxIdx0 < actorGrid[worldOffset0][type1Idx].getBoxCount(1); ++hitBoxIdx0) {
                  if(actorGrid[worldOffset0][type1Idx].getBox(1, hitBoxIdx0, boxData, dataOffset) && classifyCollision(boxData[dataOffset + 1], boxData[dataOffset + 3], boxData[dataOffset + 2], boxData[dataOffset]) != 0) {
                     actorGrid[moveSteps][targetObject].getAttackData(calcBuffer, boxData[pathCursor + 4]);
                     computePushOut(boxData[dataOffset + 1], boxData[dataOffset + 3], boxData[dataOffset + 2], boxData[dataOffset], anchorY);
                     if(!hasValidContacts0) {
                        queueMove(calcBuffer, anchorY, worldOffset0, type1Idx, moveSteps, targetObject);
                        hasValidContacts0 = true;
                     }
                  }
               }
            }
         }
      }

   }

   private static void advanceUnit() {
      // A speed of 2560 with frameDelta2 at 50 moves 2560 * 50 / 1000 = 128.
      currentState[0] += currentState[2] * frameDelta2 / 1000;
      currentState[1] += currentState[3] * frameDelta2 / 1000;
      long t;
      if(costGrid[moveSteps][targetObject] != -1) {
         // The delay runs out before any tween progress is made.
         if(collisionGrid[moveSteps][targetObject] > 0) {
            collisionGrid[moveSteps][targetObject] -= elapsedShift;
         } else {
            attackTable[moveSteps][targetObject] += elapsedShift;
            // Elapsed time is clamped to the duration, so the final frame lands exactly on the
            // end.
            if(attackTable[moveSteps][targetObject] > atkGrid[moveSteps][targetObject]) {
               attackTable[moveSteps][targetObject] = atkGrid[moveSteps][targetObject];
            }

            t = 0L;
            // t is progress in 1/256 steps. Kinds other than 0 to 3 leave it 0, which holds the
            // unit at its base.
            switch(costGrid[moveSteps][targetObject]) {
            case 0:
               t = Easing.easeIn(attackTable[moveSteps][targetObject] << 8, atkGrid[moveSteps][targetObject] << 8);
               break;
            case 1:
               t = Easing.easeOut(attackTable[moveSteps][targetObject] << 8, atkGrid[moveSteps][targetObject] << 8);
               break;
            case 2:
               t = Easing.easeInOut(attackTable[moveSteps][targetObject] << 8, atkGrid[moveSteps][targetObject] << 8);
               break;
            case 3:
               if(atkGrid[moveSteps][targetObject] != 0) {
                  // Linear: 300 of 600 gives 300 << 8 / 600 = 128, that is half way. A zero
                  // duration leaves t at 0.
                  t = (attackTable[moveSteps][targetObject] << 8) / atkGrid[moveSteps][targetObject];
               }
            }

            // The tween ends here, but this frame still applies the final t.
            if(attackTable[moveSteps][targetObject] == atkGrid[moveSteps][targetObject]) {
               costGrid[moveSteps][targetObject] = -1;
            }

            // The tween overwrites the position from velocity set above.
            currentState[0] = baseX[moveSteps][targetObject] + (int)(t * hitTable[moveSteps][targetObject] >> 8);
            // The y distance is subtracted, and y is left alone when it is 0, so gravity still
            // acts.
            if(guardTable[moveSteps][targetObject] != 0) {
               currentState[1] = baseY[moveSteps][targetObject] - (int)(t * guardTable[moveSteps][targetObject] >> 8);
            }
         }
      }

      // The floor stops both velocities, boundMinY stops only vertical speed, and the side bounds
      // stop only horizontal speed.
      if(currentState[1] > boundMaxY) {
         actorGrid[moveSteps][targetObject].onBoundary(8);
         currentState[1] = boundMaxY;
         currentState[2] = 0;
         currentState[3] = 0;
      } else if(currentState[1] < boundMinY) {
         actorGrid[moveSteps][targetObject].onBoundary(1);
         currentState[1] = boundMinY;
         currentState[3] = 0;
      }

      if(currentState[0] < boundMinX) {
         actorGrid[moveSteps][targetObject].onBoundary(2);
         currentState[0] = boundMinX;
         currentState[2] = 0;
      } else if(currentState[0] > boundMaxX) {
         actorGrid[moveSteps][targetObject].onBoundary(4);
         currentState[0] = boundMaxX;
         currentState[2] = 0;
      }

   }

   /**
    * Writes into direction the shift for the unit at pathCursor ([0], [1]) and for the other unit
    * ([2], [3]). Returns false only for class 0 or unknown classes, leaving all four at 0.
    */
   private static boolean computeContactOffsets(int hitBoxOffset, int[] direction, int type1, int worldOffset) {
      boolean handled = false;
      direction[0] = 0;
      direction[1] = 0;
      direction[2] = 0;
      direction[3] = 0;
      switch(hitBoxOffset) {
      case 1:
         direction[0] = boxData[dataOffset + 1] - boxData[pathCursor + 2] - 1;
         if((animData[type1][worldOffset] ^ 1) == 1) {
            direction[1] = boxData[dataOffset] - boxData[pathCursor + 3];
         }

         handled = true;
         break;
      case 2:
         direction[0] = boxData[dataOffset + 2] - boxData[pathCursor + 1] + 1;
         if((animData[type1][worldOffset] ^ 1) == 1) {
            direction[1] = boxData[dataOffset] - boxData[pathCursor + 3];
         }

         handled = true;
         break;
      // When neither side is pinned, each moves half: with a gap of -10, this unit moves -6 and
      // the other +6. A unit pinned at a side bound never moves.
      case 3:
         if((animData[moveSteps][targetObject] & 4) == 4 && (animData[type1][worldOffset] & 8) == 8) {
            direction[0] = (boxData[dataOffset + 1] - boxData[pathCursor + 2] >> 1) - 1;
            direction[2] = (boxData[pathCursor + 2] - boxData[dataOffset + 1] >> 1) + 1;
         } else if((animData[moveSteps][targetObject] & 4) == 4) {
            direction[0] = boxData[dataOffset + 1] - boxData[pathCursor + 2] - 1;
         } else if((animData[type1][worldOffset] & 8) == 8) {
            direction[2] = boxData[pathCursor + 2] - boxData[dataOffset + 1] + 1;
         }

         handled = true;
         break;
      case 4:
         if((animData[moveSteps][targetObject] & 8) == 8 && (animData[type1][worldOffset] & 4) == 4) {
            direction[0] = (boxData[dataOffset + 2] - boxData[pathCursor + 1] >> 1) + 1;
            direction[2] = (boxData[pathCursor + 1] - boxData[dataOffset + 2] >> 1) - 1;
         } else if((animData[moveSteps][targetObject] & 8) == 8) {
            direction[0] = boxData[dataOffset + 2] - boxData[pathCursor + 1] + 1;
         } else if((animData[type1][worldOffset] & 4) == 4) {
            direction[2] = boxData[pathCursor + 1] - boxData[dataOffset + 2] - 1;
         }

         handled = true;
         break;
      // Classes 5 and 6 move only the other unit.
      case 5:
         direction[2] = boxData[pathCursor + 2] - boxData[dataOffset + 1] + 1;
         if((animData[moveSteps][targetObject] ^ 1) == 1) {
            direction[3] = boxData[pathCursor] - boxData[dataOffset + 3];
         }

         handled = true;
         break;
      case 6:
         direction[2] = boxData[pathCursor + 1] - boxData[dataOffset + 2] - 1;
         if((animData[moveSteps][targetObject] ^ 1) == 1) {
            direction[3] = boxData[pathCursor] - boxData[dataOffset + 3];
         }

         handled = true;
      }

      return handled;
   }

   // 0: no overlap; 1-6: side and height band of the overlap
   private static int classifyCollision(int hy2, int hx1, int hy1, int hx2) {
      // The overlap test is strict, so touching edges do not count. It accepts either corner
      // order, as long as both boxes use the same one.
      if((boxData[pathCursor + 1] < hy1 && boxData[pathCursor + 2] > hy2 || boxData[pathCursor + 1] > hy1 && boxData[pathCursor + 2] < hy2) && (boxData[pathCursor] < hx1 && boxData[pathCursor + 3] > hx2 || boxData[pathCursor] > hx1 && boxData[pathCursor + 3] < hx2)) {
         // If the other box spans 0 to 40, a box ending before 10 falls in band 1/2, and one
         // starting after 30 in band 5/6.
         if(boxData[pathCursor + 3] < hx2 + (hx1 - hx2 >> 2)) {
            // The even code means this box's centre lies beyond the other's along the first axis.
            return boxData[pathCursor + 2] + boxData[pathCursor + 1] > hy1 + hy2?2:1;
         } else if(boxData[pathCursor] < hx1 && boxData[pathCursor] > hx1 - (hx1 - hx2 >> 2)) {
            return boxData[pathCursor + 2] + boxData[pathCursor + 1] > hy1 + hy2?6:5;
         } else {
            return boxData[pathCursor + 2] + boxData[pathCursor + 1] > hy1 + hy2?4:3;
         }
      } else {
         return 0;
      }
   }

   /**
    * out[1] and out[2] bound the contact along the first axis, and out[0] and out[3] along the
    * second. dx1 and dy1 are overlap widths capped at each box's size.
    */
   private static void computePushOut(int x1, int y1, int x2, int y2, int[] out) {
      int dx1 = 0;
      int dy1 = 0;
      if(boxData[pathCursor + 2] > x1 && boxData[pathCursor + 1] < x1) {
         dx1 = boxData[pathCursor + 2] - x1 <= x2 - x1?boxData[pathCursor + 2] - x1:x2 - x1;
      } else if(boxData[pathCursor + 1] < x2) {
         dx1 = x2 - boxData[pathCursor + 1] <= boxData[pathCursor + 2] - boxData[pathCursor + 1]?x2 - boxData[pathCursor + 1]:boxData[pathCursor + 2] - boxData[pathCursor + 1];
      }

      if(boxData[pathCursor] < y1) {
         dy1 = y1 - boxData[pathCursor] <= y1 - y2?y1 - boxData[pathCursor]:y1 - y2;
      } else if(boxData[pathCursor + 3] < y2) {
         dy1 = y2 - boxData[pathCursor + 3] <= boxData[pathCursor] - boxData[pathCursor + 3]?y2 - boxData[pathCursor + 3]:boxData[pathCursor] - boxData[pathCursor + 3];
      }

      int left = x1 <= boxData[pathCursor + 2]?x1:boxData[pathCursor + 2];
      int right = x2 <= boxData[pathCursor + 1]?x2:boxData[pathCursor + 1];
      int bottom = y2 >= boxData[pathCursor + 3]?y2:boxData[pathCursor + 3];
      int top = y1 >= boxData[pathCursor]?y1:boxData[pathCursor];
      if(right > left) {
         left = right;
      }

      if(top < bottom) {
         bottom = top;
      }

      out[0] = bottom;
      out[3] = bottom + dy1;
      out[1] = left;
      out[2] = left + dx1;
   }

   /**
    * This reuses the shared cursors moveSteps, targetObject and currentState, so it overwrites
    * whatever an enclosing loop left in them.
    */
   private static void nudgeUnit(Actor caller, int dx) {
      boolean found = false;
      currentState = caller.getState();
      currentState[0] += dx;
      currentState[1] += 0;
      moveSteps = 0;

      while(moveSteps < 2) {
         targetObject = 0;

         while(targetObject < objectTypes[moveSteps]) {
            // If the caller is not registered, the shift still applies, but there is no base shift
            // or clamp.
            if(actorGrid[moveSteps][targetObject].equals(caller)) {
               found = true;
               break;
            }

            ++targetObject;
         }

         if(found) {
            break;
         }

         ++moveSteps;
      }

      if(found) {
         if(costGrid[moveSteps][targetObject] != -1) {
            baseX[moveSteps][targetObject] += dx;
            baseY[moveSteps][targetObject] += 0;
         }

         // Clamping here leaves the velocities unchanged.
         if(currentState[1] > boundMaxY) {
            actorGrid[moveSteps][targetObject].onBoundary(8);
            currentState[1] = boundMaxY;
         } else if(currentState[1] < boundMinY) {
            actorGrid[moveSteps][targetObject].onBoundary(1);
            currentState[1] = boundMinY;
         }

         if(currentState[0] < boundMinX) {
            actorGrid[moveSteps][targetObject].onBoundary(2);
            currentState[0] = boundMinX;
         } else if(currentState[0] > boundMaxX) {
            actorGrid[moveSteps][targetObject].onBoundary(4);
            currentState[0] = boundMaxX;
         }

      }
   }

   private static void addUnit(Actor caller, int actorGrouping) {
      // A group takes up to 11 units, and a new unit starts with no tween.
      if(objectTypes[actorGrouping] <= 10) {
         costGrid[actorGrouping][objectTypes[actorGrouping]] = -1;
         actorGrid[actorGrouping][objectTypes[actorGrouping]++] = caller;
      }

   }

   /**
    * Removal swaps in the last unit, so group order is not kept.
    */
   private static void removeUnit(Actor caller, int actorGrouping) {
      for(int actorGroup = 0; actorGroup < objectTypes[actorGrouping]; ++actorGroup) {
         if(actorGrid[actorGrouping][actorGroup].equals(caller)) {
            --objectTypes[actorGrouping];
            // fill the gap with the last unit of the group
            if(actorGroup < objectTypes[actorGrouping]) {
               actorGrid[actorGrouping][actorGroup] = actorGrid[actorGrouping][objectTypes[actorGrouping]];
            }
         }
      }

   }

   /**
    * Only y is set; the velocities are kept.
    */
   private static void snapUnitToGround(Actor caller) {
      currentState = caller.getState();
      currentState[1] = boundMaxY;
   }

   private static void resetCameraState() {
      cameraX2 = screenWidth;
      cameraLocked = screenHeight;
      cameraTick = 0;
   }

   private static void setViewport2(int width, int height) {
      targetVelX = width;
      targetVelY = height;
   }

}
