/*
 * Holds every entity of a scene in eight pooled groups, loads them from a binary level record,
 * advances them each step, resolves contacts between them, and unloads them. Each entity is an
 * Object[] whose slot 0 is an int[] state, with x at state[5] and y at state[6]. Per-group counts
 * and start indices mark the live entities and the part near the camera. handleEvent allocates the
 * pools, starts a load or clears everything, and loadScene fills the pools from the stream.
 * updateVisibleRange and updateEntities then work on the loaded groups, and updateEntities keeps
 * each group sorted by x so that the window scans can stop early. All state is static and shared,
 * including scratch arrays that are reused across calls.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SceneManager {
     public static boolean loaded = false;
     /**
      * Number of live entities per group. Records past this index up to the group's capacity are
      * pooled records that are not in use.
      */
     public static final int[] entityCounts = new int[8];
     // Snapshot of entityCounts taken at the start of each update pass
     private static final int[] entityLimits = new int[8];
     /**
      * Allocated by event -2000000004 with fixed capacities. The records are reused across scenes,
      * not recreated.
      */
     public static Object[][][] entityGroups = new Object[8][][];
     /**
      * Per group, the index of the first entity past the left edge of the view window. It is
      * meaningful only while the group is sorted by x.
      */
     public static final int[] entityStartIndex = new int[8];
     /**
      * Set by loadScene when exactly one group-1 entity is loaded. In that case group 1 is
      * advanced in full rather than only inside the window.
      */
     public static boolean singleTargetScene = false;
     /**
      * Indexed through mapLayerIndex, not by group number.
      */
     public static boolean[] layerDisabled = new boolean[6];
     public static int pendingScene;
     /**
      * Result flag of computeSweepFraction, read by resolveOverlap right after the call.
      */
     public static boolean sweepFree;
     /**
      * Scratch boxes laid out as {x, y, width, height}. Each call overwrites them, so their
      * contents are only valid until the next call.
      */
     public static int[] sweepBounds = new int[4];
    public static int[] boundsA = new int[4];
    public static int[] boundsB = new int[4];
    /**
     * Hit templates that Hitbox.prepare fills for the current source (A) and target (B) in
     * updateEntities. Slots 1 and 6 of their int[] are read there.
     */
    public static Object[] templateA = {new int[89], null};
    public static Object[] templateB = {new int[89], null};
    public static int[] scratchA = new int[4];
    public static int[] scratchB = new int[4];
    
    /**
     * Maps a group to its layer flag: 0→1, 1→2, 2 and 4→0, 3→3, 5→5, 6→4. Group 7 gives -1, which
     * updateEntities treats as never disabled.
     */
    private static int mapLayerIndex(int idx) {
        switch(idx) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
            case 4:
                return 0;
            case 3:
                return 3;
            case 5:
                return 5;
            case 6:
                return 4;
            default:
                return -1;
        }
    }
    
     public static void updateVisibleRange() {
      int viewRange = LevelTable.tables[1][0][60];
      // The margin is the view range plus an eighth, so 800 gives 900, but it is raised to the
      // camera-based minimum when smaller. The addition binds before the shift, so the minimum is
      // (fixed units + 6144) >> 10.
      int margin = viewRange + (viewRange >> 3);
      int minMargin = Camera.toFixedUnits(Camera.maxRight) + 6144 >> 10;
      if(margin < minMargin) {
         margin = minMargin;
      }

      int leftEdge = Camera.currentX - margin;
      int group = 0;

      while(group < 8) {
         int count = entityCounts[group];
         if(count > 0) {
            Object[][] entities = entityGroups[group];
            int start = entityStartIndex[group];
            int[] first = null;
            // A stored start can exceed the count after removals. It is clamped so that the
            // backward walk begins at the end of the group.
            if(start < count) {
               first = (int[])entities[start][0];
            } else {
               start = count;
            }

            int[] state;
            // Walk forward past entities at or left of the edge, or backward while the previous
            // entity is at or right of it. For xs 100, 300, 500 with edge 250 and start 0, the
            // walk ends at 1; a later edge of 50 walks back to 0. The cost grows only with how far
            // the window moved. first is null only when start equals count, and the first test
            // rules that out before first is read.
            if(start < count && first[5] <= leftEdge) {
               while(start < count) {
                  state = (int[])entities[start][0];
                  if(state[5] > leftEdge) {
                     break;
                  }

                  ++start;
               }
            } else {
               while(start > 0) {
                  state = (int[])entities[start - 1][0];
                  if(state[5] < leftEdge) {
                     break;
                  }

                  --start;
               }
            }

            entityStartIndex[group] = start;
         }

         ++group;
      }

   }

     public static void setLayerDisabled(int layer, boolean disabled) {
      // Layer 8 stands for all six layers. Any other value must be 0 to 5, or the array access
      // throws.
      if(layer == 8) {
         for(int i = 0; i < 6; ++i) {
            layerDisabled[i] = disabled;
         }

      } else {
         layerDisabled[layer] = disabled;
      }
   }

     public static void handleEvent(int event, int scene) {
      switch(event) {
      // Unload: forwards the event to VisitedGrid, drops the node tables, and zeroes both counts
      // and limits. The entity pools themselves are kept.
      case -2000000008:
         VisitedGrid.handleEvent(event, -1, 0);

         for(int i = LevelTable.nodeTables.length - 1; i > -1; --i) {
            LevelTable.nodeTables[i] = null;
         }

         for(int group = 0; group < 8; ++group) {
            entityLimits[group] = 0;
            entityCounts[group] = 0;
         }

         loaded = false;
         System.gc();
         break;
      // Scene start. While a demo is active, scene 0 is loaded only when demoState is -1, scenes 0
      // and 1 otherwise start the demo, and other scenes do nothing.
      case -2000000006:
         if(GameState2.demoActive) {
            if(scene == 0 && GameState2.demoState == -1) {
               GameState2.demoState = 0;
               pendingScene = scene;
               loadScene(scene, true);
               return;
            }

            if(scene == 0 || scene == 1) {
               GameState2.startDemo();
               return;
            }
         } else {
            pendingScene = scene;
            loadScene(scene, true);
         }
         break;
      case -2000000004:
         // Capacities 1, 13, 6, 10, 15, 1, 15, 16 bound the counts loadScene may read, because it
         // indexes these arrays directly. Group 1 records get a sixth slot, which holds the path
         // at slot 5.
         entityGroups = new Object[8][][];
         entityGroups[0] = new Object[1][5];
         entityGroups[1] = new Object[13][6];
         entityGroups[2] = new Object[6][5];
         entityGroups[3] = new Object[10][5];
         entityGroups[4] = new Object[15][5];
         entityGroups[5] = new Object[1][5];
         entityGroups[6] = new Object[15][5];
         entityGroups[7] = new Object[16][5];

         for(int group = 0; group < 8; ++group) {
            // State sizes for groups 0 to 7 are 50, 48, 32, 34, 32, 36, 16 and 23.
            int stateSize = 32;
            switch(group) {
            case 0:
               stateSize = 50;
               break;
            case 1:
               stateSize = 48;
               break;
            case 3:
               stateSize = 34;
               break;
            case 5:
               stateSize = 36;
               break;
            case 6:
               stateSize = 16;
               break;
            case 7:
               stateSize = 23;
            }

            if(entityGroups[group] != null) {
               for(int i = entityGroups[group].length - 1; i > -1; --i) {
                  Object[] entity = entityGroups[group][i];
                  entity[0] = new int[stateSize];
                  // Every group except 7 gets a hitbox set at slot 1, whose int[4] updateEntities
                  // reads as other[1][2]. Group 0 also gets a second set at slot 2.
                  if(group != 7) {
                     entity[1] = new int[][]{new int[12], null, new int[4]};
                  }

                  if(group == 0) {
                     entity[2] = new int[][]{new int[12], null, new int[4]};
                  }
               }
            }
         }

         VisitedGrid.handleEvent(event, 0, 0);
         break;
      default:
         break;
      }

   }

     /**
      * Returns the fraction of the mover's last step, from its previous position (16, 17) to its
      * current one (5, 6), at which it enters the padded obstacle box, in 1/1024 units. 4096 means
      * no contact. Any value of 1024 or less moves the mover back to that point and clears
      * velocity components that point toward the obstacle. "sweepFree" ends false only when adjust
      * is set and the nudged position still sweeps into tiles.
      */
     public static int computeSweepFraction(int[] padding, int[] bounds, Object[] mover, Object[] obstacle, boolean adjust) {
      int fraction = 4096;
      sweepFree = true;
      int[] moverState = (int[])mover[0];
      int[] obstacleState = (int[])obstacle[0];
      // Padding is the mover's box and bounds is the obstacle's, each relative to its owner. The
      // left edge moves by padding x plus width and the right edge by padding x alone. The result
      // is the range of mover offsets from the obstacle's origin at which the two boxes overlap.
      ArrayCopier.copyRect(sweepBounds, 0, bounds, 0);
      sweepBounds[0] -= padding[0] + padding[2];
      sweepBounds[2] += padding[2];
      sweepBounds[1] -= padding[1] + padding[3];
      sweepBounds[3] += padding[3];
      // The start and end of the last step, measured from the obstacle's position.
      int startX = moverState[16] - obstacleState[5];
      int startY = moverState[17] - obstacleState[6];
      int endX = moverState[5] - obstacleState[5];
      int endY = moverState[6] - obstacleState[6];
      // The displacement range along x that lands inside the padded box.
      long minX = (long)(sweepBounds[0] - startX);
      long maxX = (long)(sweepBounds[0] + sweepBounds[2] - startX);
      long spanX = (long)(endX - startX);
      // A leftward move is mirrored so travel is positive: the range [min, max] becomes [-max,
      // -min].
      if(spanX < 0L) {
         spanX = -spanX;
         long swap = minX;
         minX = -maxX;
         maxX = -swap;
      }

      long minY = (long)(sweepBounds[1] - startY);
      long maxY = (long)(sweepBounds[1] + sweepBounds[3] - startY);
      long spanY = (long)(endY - startY);
      if(spanY < 0L) {
         spanY = -spanY;
         long swap = minY;
         minY = -maxY;
         maxY = -swap;
      }

      check:
      {
         // Slab test: the travel [0, span] must reach the range on both axes.
         if(minX <= spanX && maxX >= 0L && minY <= spanY && maxY >= 0L) {
            int hit;
            // No motion, yet the start is inside the box, so contact happens at once.
            if(spanX == 0L && spanY == 0L) {
               hit = 0;
            } else {
               long numerator;
               long denominator;
               // With only one axis moving, the entry is min / span scaled by 1024. For example,
               // min 50 and span 100 give 51200 / 100 = 512, which is half the step.
               if(spanX == 0L) {
                  numerator = minY << 10;
                  denominator = spanY;
               } else if(spanY == 0L) {
                  numerator = minX << 10;
                  denominator = spanX;
               } else {
                  // Entry times are compared cross-multiplied by spanX * spanY so the math stays
                  // in integers. The later entry wins if it is not after the other axis's exit;
                  // otherwise the paths miss and fraction stays 4096.
                  long entryX = minX * spanY;
                  long exitX = maxX * spanY;
                  long entryY = minY * spanX;
                  long entry;
                  if(entryX >= entryY && entryX <= maxY * spanX) {
                     entry = entryX;
                  } else {
                     if(entryY < entryX || entryY > exitX) {
                        break check;
                     }

                     entry = entryY;
                  }

                  numerator = entry << 10;
                  denominator = spanX * spanY;
               }

               hit = (int)(numerator / denominator);
            }

            fraction = hit;
         }
      }

      // A negative fraction means the mover already overlapped at the start of the step.
      if(fraction < 0) {
         fraction = 0;
      }

      if(fraction <= 1024) {
         // The step is cut at the fraction: from 0 to 100 at 512, the mover ends at 50. Slots 16
         // and 17 hold the uncut end point during the tile check and are restored afterwards.
         int savedX = moverState[16];
         int savedY = moverState[17];
         moverState[16] = moverState[5];
         moverState[17] = moverState[6];
         int moveX = moverState[5] - savedX;
         int moveY = moverState[6] - savedY;
         moverState[5] = savedX + (int)((long)moveX * (long)fraction >> 10);
         moverState[6] = savedY + (int)((long)moveY * (long)fraction >> 10);
         int dx = obstacleState[5] - moverState[5];
         int dy = obstacleState[6] - moverState[6];
         if(adjust) {
            // The nudge moves the mover one unit away from the obstacle, along x only, and dx
            // grows by one to match.
            if(dx < 0) {
               --dx;
               ++moverState[5];
            } else if(dx > 0) {
               ++dx;
               --moverState[5];
            }

            if(TileMapLoader.sweepCollision(mover) <= 1024) {
               sweepFree = false;
            }
         }

         moverState[16] = savedX;
         moverState[17] = savedY;
         // Clears x components 18, 22 and 26 whose sign matches dx, and y components 19, 23 and 27
         // whose sign matches dy. When dx is zero, any non-negative x component is cleared.
         if(moverState[18] < 0 == dx < 0) {
            moverState[18] = 0;
         }

         if(moverState[22] < 0 == dx < 0) {
            moverState[22] = 0;
         }

         if(moverState[26] < 0 == dx < 0) {
            moverState[26] = 0;
         }

         if(moverState[19] < 0 == dy < 0) {
            moverState[19] = 0;
         }

         if(moverState[23] < 0 == dy < 0) {
            moverState[23] = 0;
         }

         if(moverState[27] < 0 == dy < 0) {
            moverState[27] = 0;
         }
      }

      return fraction;
   }

    /**
     * Resolves a potential collision between two entities
     */
    private static boolean resolveOverlap(Object[] first, Object[] second, int budget, boolean pushApart) {
        final int[] firstState = (int[]) first[0];
        final int[] secondState = (int[]) second[0];

        // The boxes are copied so that the entities' own bounds are never changed.
        ArrayCopier.copyRect(boundsA, 0, EntityState.getBounds(first), 0);
        ArrayCopier.copyRect(boundsB, 0, EntityState.getBounds(second), 0);

        boolean free = true;
        if (pushApart) {
            // Push mode works in world space, so each local box is offset by its entity's
            // position.
            boundsA[0] += firstState[5];
            boundsA[1] += firstState[6];
            boundsB[0] += secondState[5];
            boundsB[1] += secondState[6];
            // The first box's horizontal extent is kept, because intersect writes the overlap into
            // boundsA.
            int left = boundsA[0];
            int right = left + boundsA[2];
            if (ArrayCopier.intersect(boundsA, 0, boundsA, 0, boundsB, 0)) {
                firstState[16] = firstState[5];
                firstState[17] = firstState[6];
                // The push is the overlap width, capped at budget * 8; an overlap of 20 with
                // budget 2 pushes 16.
                int push = boundsA[2];
                if (push > (budget << 3)) {
                    push = budget << 3;
                }

                // If the overlap lies nearer the first box's right side, the first entity is
                // pushed left. For A spanning 0 to 100 with overlap 80 to 100, the gaps are 80 and
                // 0, so A moves left. Components of either entity that move into the other along x
                // are cleared.
                if (boundsA[0] - left > right - (boundsA[0] + boundsA[2])) {
                    firstState[5] -= push;
                    if (firstState[18] > 0) {
                        firstState[18] = 0;
                    }

                    if (firstState[26] > 0) {
                        firstState[26] = 0;
                    }

                    if (secondState[18] < 0) {
                        secondState[18] = 0;
                    }

                    if (secondState[26] < 0) {
                        secondState[26] = 0;
                    }
                } else {
                    firstState[5] += push;
                    if (firstState[18] < 0) {
                        firstState[18] = 0;
                    }

                    if (firstState[26] < 0) {
                        firstState[26] = 0;
                    }

                    if (secondState[18] > 0) {
                        secondState[18] = 0;
                    }

                    if (secondState[26] > 0) {
                        secondState[26] = 0;
                    }
                }

                // free becomes false only when the pushed entity now meets tiles. If the boxes do
                // not intersect, it stays true.
                if (TileMapLoader.sweepCollision(first) <= 1024) {
                    free = false;
                }
            }
        } else {
            // Swept mode passes the local boxes, since computeSweepFraction measures from the
            // obstacle's position.
            computeSweepFraction(boundsA, boundsB, first, second, true);
            free = sweepFree;
        }

        return free;
    }
    
     /**
      * budget is passed along the advance calls, and EntityState.advance returns what is left for
      * the next entity. With a budget of 0 or less, only the player AI and the compaction below
      * run.
      */
     public static void updateEntities(int budget, int x, int y) {
      if(!layerDisabled[1]) {
         UnitAi.update(entityGroups[0][0], x, y);
      }

      int remaining = budget;

      for(int group = 0; group < 8; ++group) {
         // Entities added during this pass lie past these limits and are not processed until the
         // next pass.
         entityLimits[group] = entityCounts[group];
      }

      int viewRange = LevelTable.tables[1][0][60];
      int margin = viewRange + (viewRange >> 3);
      int minMargin = Camera.toFixedUnits(Camera.maxRight) + 6144 >> 10;
      if(margin < minMargin) {
         margin = minMargin;
      }

      // Uses the same margin as updateVisibleRange, so the window extends equally on both sides of
      // the camera.
      int rightEdge = Camera.currentX + margin;
      if(budget > 0) {
         for(int group = 0; group < 8; ++group) {
            // Collisions are resolved once, right before the trigger group is processed
            if(group == 7) {
               int[] stateA = (int[])templateA[0];
               int[] stateB = (int[])templateB[0];

               // Source 0 (the player) is checked against groups 1 to 3; source 1 is checked
               // against group 4 only.
               for(int source = 0; source <= 1; ++source) {
                  if(!layerDisabled[mapLayerIndex(source)]) {
                     int firstTarget = 1;
                     int lastTarget = 3;
                     if(source == 1) {
                        lastTarget = 4;
                        firstTarget = 4;
                     }

                     Object[][] sources = entityGroups[source];
                     int sourceCount = entityLimits[source];

                     for(int index = entityStartIndex[source]; index < sourceCount; ++index) {
                        Object[] entity = sources[index];
                        int[] state = (int[])entity[0];
                        // Only live sources take part: not marked removed, health above zero, bit
                        // 1 set and bit 512 clear.
                        if(state[1] != 1 && state[2] > 0 && (state[7] & 1) != 0 && (state[7] & 512) == 0) {
                           ArrayCopier.copyRect(scratchA, 0, EntityState.getBounds(entity), 0);
                           scratchA[0] += state[5];
                           scratchA[1] += state[6];
                           // Triggers are scanned in full, not windowed. Kind 2 reacts to either
                           // source, and kind 3 reacts only to the player.
                           Object[][] triggers = entityGroups[7];
                           int triggerCount = entityLimits[7];

                           for(int t = 0; t < triggerCount; ++t) {
                              Object[] trigger = triggers[t];
                              int[] triggerState = (int[])trigger[0];
                              if((triggerState[7] & 1) != 0) {
                                 ArrayCopier.copyRect(scratchB, 0, EntityState.getBounds(trigger), 0);
                                 scratchB[0] += triggerState[5];
                                 scratchB[1] += triggerState[6];
                                 int kind = ((int[])trigger[0])[0];
                                 if((kind == 2 || kind == 3 && source == 0) && ArrayCopier.intersect(null, 0, scratchA, 0, scratchB, 0)) {
                                    if(kind == 2) {
                                       EntityLoader.interact(trigger, entity);
                                    } else if(kind == 3) {
                                       CameraSync.launchPlayer(trigger);
                                    }
                                 }
                              }
                           }

                           // This check comes after the trigger tests, so the first source past
                           // the right edge still meets triggers before the scan stops.
                           if(state[5] > rightEdge) {
                              break;
                           }

                           Hitbox.prepare(entity, templateA);

                           // The target loop ends at the first target group whose layer is
                           // disabled, which also skips the rest of that range.
                           for(int target = firstTarget; target <= lastTarget && !layerDisabled[mapLayerIndex(target)]; ++target) {
                              Object[][] targets = entityGroups[target];
                              int targetCount = entityLimits[target];

                              for(int j = entityStartIndex[target]; j < targetCount; ++j) {
                                 Object[] other = targets[j];
                                 int[] otherState = (int[])other[0];
                                 // Targets are sorted by x, so the first one past the edge ends
                                 // the group.
                                 if(otherState[5] > rightEdge) {
                                    break;
                                 }

                                 if(otherState[1] != 1 && otherState[2] > 0 && (otherState[7] & 1) != 0 && (otherState[7] & 512) == 0) {
                                    if(source == 0 && state[32] > 0) {
                                       stateA[1] = 0;
                                    }

                                    Hitbox.prepare(other, templateB);
                                    if(target == 1) {
                                       // The sweep runs when the source's state[34] is 2, or when
                                       // state[33] is 4 with bit 32 set. Then the player is pushed
                                       // out, and if that would place the player in tiles, the
                                       // target is pushed instead.
                                       if(state[34] == 2 || state[33] == 4 && (state[7] & 32) != 0) {
                                          resolveOverlap(entity, other, budget, false);
                                       }

                                       if(!resolveOverlap(entity, other, budget, true)) {
                                          resolveOverlap(other, entity, budget, true);
                                       }

                                       if(target == 1 && CollisionChecker.checkCollision(templateA, templateB, entity, other, false)) {
                                          Hitbox.applyHit(entity, other, stateA[6], Hitbox.takeHit(other, templateA));
                                       }
                                    }

                                    // For groups 2 and 4, the target's hit counts as blocking only
                                    // when slot 2 of its hitbox int[4] is zero.
                                    boolean blocking = target == 2 || target == 4;
                                    if(blocking) {
                                       blocking &= ((int[][])other[1])[2][2] == 0;
                                    }

                                    // Each pair is tested both ways: the player hitting a group-1
                                    // target above, and every target hitting the source here.
                                    if(CollisionChecker.checkCollision(templateB, templateA, other, entity, blocking)) {
                                       Hitbox.applyHit(other, entity, stateB[6], Hitbox.takeHit(entity, templateB));
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }

            int layer = mapLayerIndex(group);
            if(layer <= -1 || !layerDisabled[layer]) {
               Object[][] entities = entityGroups[group];
               int count = entityLimits[group];
               int index = entityStartIndex[group];
               // Groups 0, 5 and 7, and group 1 in a single-target scene, run from index 0 with no
               // edge cut. Other groups run only inside the window.
               if(group == 5 || group == 7 || group == 0 || singleTargetScene && group == 1) {
                  index = 0;
               }

               for(; index < count; ++index) {
                  Object[] entity = entities[index];
                  int[] state = (int[])entity[0];
                  if(group != 5 && group != 7 && group != 0 && (!singleTargetScene || group != 1) && state[5] > rightEdge) {
                     break;
                  }

                  if((state[7] & 1) == 1) {
                     remaining = EntityState.advance(entity, remaining, x, y);
                  }
               }
            }
         }
      }

      // Drop removed entities and keep each group sorted by x position
      for(int group = 0; group < 8; ++group) {
         int count = entityCounts[group];
         int kept = 0;
         Object[][] entities = entityGroups[group];

         for(int index = 0; index < count; ++index) {
            Object[] entity = entities[index];
            int[] state = (int[])entity[0];
            // A dead entity is marked removed only once it is outside the window, before the start
            // index or past the right edge, so dead entities still in view stay in place.
            if(state[2] <= 0 && (index < entityStartIndex[group] || state[5] > rightEdge)) {
               state[1] = 1;
            }

            if(state[1] != 1) {
               // The kept record is swapped into the front block, and the removed record it
               // displaces moves to index, so every pooled record stays in the array.
               entities[index] = entities[kept];
               entities[kept++] = entity;

               int slot;
               // Insertion sort by x: the record shifts left past larger x and stops at an equal
               // x, so ties keep their order. This preserves the ordering the window scans depend
               // on.
               for(slot = kept - 1; slot > 0; --slot) {
                  Object[] previous = entities[slot - 1];
                  int[] previousState = (int[])previous[0];
                  if(state[5] >= previousState[5]) {
                     break;
                  }

                  entities[slot] = previous;
               }

               entities[slot] = entity;
            } else if(entityCounts[0] > 0) {
               Object[] player;
               int removedEvent;
               if(group == 1) {
                  player = entityGroups[0][0];
                  removedEvent = 10;
               } else {
                  if(group != 5) {
                     continue;
                  }

                  player = entityGroups[0][0];
                  removedEvent = 14;
               }

               UnitAi.onEvent(player, removedEvent, entity);
            }
         }

         // Start indices are not adjusted here; updateVisibleRange clamps any that now exceed the
         // count.
         entityCounts[group] = kept;
      }

   }

     /**
      * Sends the event to the entities counted in the last snapshot of groups 0 to 6, last to
      * first. Group 7 and entities added since the snapshot are not reached.
      */
     public static void applyToEntities(int event, Object[] data, int arg) {
      for(int group = 0; group < 7; ++group) {
         for(int index = entityLimits[group] - 1; index > -1; --index) {
            EntityState.playEvent(entityGroups[group][index], event, data, arg);
         }
      }

   }

     /**
      * Fills the pools from a scene's binary record, so it needs the pools made by event
      * -2000000004. With preload, it also loads the level tables and passes every referenced
      * resource id to VisitedGrid.
      */
     public static void loadScene(int scene, boolean preload) {
      try {
         // The record is the resource table entry chosen by slot 11 of the scene's index entry.
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadBytes(ResourceLoader.loadTable(629015490)[LevelIndex.entries[scene][11]])));

         for(int i = LevelIndex.loaded.length - 1; i > -1; --i) {
            LevelIndex.loaded[i] = false;
         }

         // Two id lists, each with a signed byte count. Only the first list marks LevelIndex
         // entries as loaded; the second is read just to move past it.
         for(int pass = 0; pass < 2; ++pass) {
            byte count = stream.readByte();

            for(int i = 0; i < count; ++i) {
               byte id = stream.readByte();
               if(pass == 0) {
                  LevelIndex.loaded[id] = true;
               }
            }
         }

         if(preload) {
            LevelTable.load();
         }

         for(int group = 0; group < 8; ++group) {
            entityLimits[group] = 0;
            entityCounts[group] = 0;
         }

         for(int layer = 0; layer < 6; ++layer) {
            layerDisabled[layer] = false;
         }

         if(preload) {
            VisitedGrid.handleEvent(-2000000006, 1, 0);
            VisitedGrid.handleEvent(-2000000006, 2, 0);
            VisitedGrid.handleEvent(-2000000006, 0, 0);
            VisitedGrid.handleEvent(-2000000006, 3, 0);
         }

         ++entityCounts[0];
         // Counts are read in file order: group 1, group 0, group 3, group 6, then triggers and
         // loaders. Triggers and loaders share group 7, with loaders placed after triggers.
         entityCounts[1] = stream.readUnsignedShort();
         entityCounts[0] = stream.readUnsignedShort();
         entityCounts[3] = stream.readUnsignedShort();
         entityCounts[6] = stream.readUnsignedShort();
         int triggerCount = stream.readUnsignedShort();
         int loaderCount = stream.readUnsignedShort();
         entityCounts[7] = triggerCount + loaderCount;
         int unitCount = entityCounts[1];
         singleTargetScene = unitCount == 1;

         // Each unit record holds a type, a variant, an unused byte and a path. The unit starts at
         // path[3], path[4] with health taken from info[9].
         for(int i = 0; i < unitCount; ++i) {
            Object[] unit = entityGroups[1][i];
            int type = stream.readUnsignedByte();
            int[] info = LevelTable.tables[2][type];
            if(preload) {
               VisitedGrid.handleEvent(-2000000006, info[10], info[11]);

               for(int slot = 15; slot < 20; ++slot) {
                  int ref = info[slot];
                  if(ref > -1) {
                     VisitedGrid.handleEvent(-2000000006, LevelTable.tables[0][ref][11], 0);
                     int linked = LevelTable.tables[0][ref][13];
                     if(linked > -1) {
                        VisitedGrid.handleEvent(-2000000006, LevelTable.tables[0][linked][11], 0);
                     }
                  }
               }
            }

            int variant = stream.readUnsignedByte();
            stream.readUnsignedByte();
            PathFollower.readPath(unit, 5, stream);
            // The path is held across PageController.reset and stored back into slot 5, so the
            // unit keeps the path it read.
            int[] path = (int[])unit[5];
            PageController.reset(unit, type, variant);
            unit[5] = path;
            int[] state = (int[])unit[0];
            state[5] = path[3];
            state[6] = path[4];
            state[2] = info[9];
         }

         Object[] player = entityGroups[0][0];
         // File coordinates are scaled by 1024 / 8 = 128, so 40 becomes 5120. Shifting first keeps
         // the division exact.
         int playerX = (stream.readUnsignedShort() << 10) / 8;
         int playerY = (stream.readUnsignedShort() << 10) / 8;
         // A facing byte of 0 gives facing 0, and any other value gives 4.
         int facing = stream.readUnsignedByte() == 0?0:4;
         UnitAi.resetState(player);
         if(preload) {
            int[] frames = EntityState.getFrameData(player);

            for(int slot = 43; slot < 46; ++slot) {
               int ref = frames[slot];
               if(ref > -1) {
                  VisitedGrid.handleEvent(-2000000006, LevelTable.tables[0][ref][11], 0);
               }
            }
         }

         int[] playerState = (int[])player[0];
         playerState[5] = playerX;
         playerState[6] = playerY;
         EntityState.setFacing(player, facing);
         UnitAi.applyUpgrades(UnitAi.savedUpgradeFlags);
         // Health is taken from UnitAi.maxHealth after the saved upgrades have been applied.
         playerState[2] = UnitAi.maxHealth;

         int itemCount = entityCounts[3];
         for(int i = 0; i < itemCount; ++i) {
            Object[] item = entityGroups[3][i];
            int itemX = (stream.readUnsignedShort() << 10) / 8;
            int itemY = (stream.readUnsignedShort() << 10) / 8;
            int type = stream.readUnsignedByte();
            int flagBit = stream.readUnsignedByte();
            int[] info = LevelTable.tables[3][type];
            // Items already recorded in the saved flags are skipped
            if(info[7] == 5 && (UnitAi.savedUpgradeFlags & 1 << flagBit) != 0) {
               // The skipped item gives up its slot: count, index and bound all shrink so the next
               // record fills it. For three items with the second skipped, two remain, in slots 0
               // and 1. The record's bytes are already read, so the stream stays aligned. Java
               // masks the shift amount, so a flagBit of 33 tests bit 1.
               --entityCounts[3];
               --i;
               --itemCount;
            } else {
               if(preload) {
                  VisitedGrid.handleEvent(-2000000006, info[8], 0);
               }

               StateTransition.enterState(item, type);
               int[] state = (int[])item[0];
               state[5] = itemX;
               state[6] = itemY;
               state[33] = flagBit;
            }
         }

         int actorCount = entityCounts[6];
         for(int i = 0; i < actorCount; ++i) {
            Object[] actor = entityGroups[6][i];
            int actorX = (stream.readUnsignedShort() << 10) / 8;
            int actorY = (stream.readUnsignedShort() << 10) / 8;
            int type = stream.readUnsignedByte();
            int paramA = stream.readUnsignedByte();
            int paramB = stream.readUnsignedByte();
            int[] info = LevelTable.tables[4][type];
            if(preload) {
               VisitedGrid.handleEvent(-2000000006, info[0], 0);
            }

            ActorState.resetState(actor, type, paramA, paramB);
            int[] state = (int[])actor[0];
            state[5] = actorX;
            state[6] = actorY;
         }

         // Triggers fill group 7 from slot 0, and loaders fill it from slot triggerCount onward.
         for(int i = 0; i < triggerCount; ++i) {
            CameraSync.readFrom(entityGroups[7][i], stream);
         }

         for(int i = 0; i < loaderCount; ++i) {
            Object[] loader = entityGroups[7][triggerCount + i];
            EntityLoader.readState(loader, stream);
            if(preload) {
               int[] state = (int[])loader[0];
               // Kind 6 defers to the kind in state[17]. Kinds 2, 3 and 4 map to resource ids 28,
               // 29 and 30, and kind 2 also registers id 4.
               int kind = state[15];
               if(kind == 6) {
                  kind = state[17];
               }

               int resource;
               switch(kind) {
               case 2:
                  resource = 28;
                  VisitedGrid.handleEvent(-2000000006, 4, 0);
                  break;
               case 3:
                  resource = 29;
                  break;
               case 4:
                  resource = 30;
                  break;
               default:
                  resource = -1;
                  break;
               }

               if(resource > -1) {
                  VisitedGrid.handleEvent(-2000000006, resource, 0);
               }
            }
         }

         stream.close();
         System.gc();
      } catch (IOException e) {
         // A read failure is rethrown as an unchecked Error that carries only the exception's
         // text.
         throw new Error(e.toString());
      }

      // Start indices are reset only after a successful load. The groups are still in file order
      // at this point, and the compaction in updateEntities sorts them by x.
      for(int i = entityStartIndex.length - 1; i > -1; --i) {
         entityStartIndex[i] = 0;
      }

   }
}
