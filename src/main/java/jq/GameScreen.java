/*
 * Adds menu commands, a state machine keyed on screenState, and state-specific painting on top of
 * GameView. handleCommand either opens a link, jumps straight to a screen, or shows the wait
 * dialog through showMessage and hands the work to a new ActionThread. update handles state 81
 * (result dialog), 83 (name entry), 45 (wait), 46 (score table) and everything else through the
 * base game update. paintScreen draws the same states after the base paint. The static
 * showLevelResult opens state 81 and stores returnState and returnArg, which update reads to
 * decide where dismissal leads.
 */
package jq;

import com.iplay.jewelq2.JewelQuest2;

import javax.microedition.lcdui.Graphics;

// Game screen
public final class GameScreen extends GameView {

    /**
     * Set by the constructor to the most recently created screen, so static code can reach a live
     * instance.
     */
    public static GameScreen instance;
    /**
     * Chooses what dismissing the result dialog does: 31 opens name entry, any other non-negative
     * value goes to goTo, and a negative value makes returnArg the state to enter. State 46 also
     * leaves through goTo with this value.
     */
    public static int returnState;
    /**
     * Holds the message id passed to showLevelResult; update uses it as a state number only when
     * returnState is negative.
     */
    public static int returnArg;

    /**
     * Selects which field receives typed text in state 83: true routes input to playerName, false
     * to opponentName. The switch-fields key toggles it.
     */
    private boolean nameFocus = true;
    /**
     * Blink phase of the text cursor. update flips it each time blinkTimer reaches 6 and then
     * resets the counter, so each phase lasts six frames.
     */
    private boolean cursorVisible = false;
    private int blinkTimer = 0;

    public GameScreen() {
        instance = this;
    }

    @Override
    public final void enterState(int st) {
        // The base transition runs first, then needsClear is forced to false, so the flag is false
        // after every state change made through this screen.
        super.enterState(st);
        GameDisplay.needsClear = false;
    }

    @Override
    public final void handleCommand(int command, int param) {
        // The base handler sees every command first; this switch only adds this screen's extra
        // handling.
        super.handleCommand(command, param);
        switch (command) {
            // URL
            case 10: {
                // Open link
                StringBuffer url = new StringBuffer();
                // The link is the two application properties joined with no separator; a missing
                // property comes back null and StringBuffer appends the text "null".
                url.append(JewelQuest2.midlet.getAppProperty("PCS-Game-Lobby-URI"));
                url.append(JewelQuest2.midlet.getAppProperty("PCS-Game-Main"));
                KeyInput.openLink(url.toString());
                GameDisplay.resetScreen();
                break;
            }

            // New standard game
            case 11:
                // The level comes from levelTable at 7 + worldIndex * 4; for example, worldIndex 2
                // reads entry 15. The stack is pre-incremented, so stackTop always indexes the
                // last pushed entry and -1 means empty; levelTable[0] is pushed so the back
                // handling in update can return to it.
                currentLevel = levelTable[7 + worldIndex * 4 + 0];
                stackTop++;
                stack[stackTop] = levelTable[0];
                // Show wait screen
                showMessage();
                // Start action
                new ActionThread(command, null, null, param).start();
                break;

            // Load a level
            case 12:
                // Show wait screen
                showMessage();
                // Start action
                new ActionThread(command, null, null, 0).start();
                break;

            // Save highscore
            case 14:
                // Show wait screen
                showMessage();
                // Start action
                new ActionThread(command, playerName.toString(), opponentName.toString(), 0).start();
                break;

            // Show scoretable
            case 15:
                // Clear results
                ActionThread.clearResults();
                // Enter state
                enterState(1);
                break;

            // Goto to screen -- param=screen id
            case 17:
                // Sets screenState directly instead of calling enterState, so enterState side
                // effects such as resetting needsClear do not run. Soft key slot 1 is set to label
                // 0.
                GameDisplay.repaint = true;
                screenState = param;
                KeyInput.clearKeys();
                KeyInput.setSoftKeyLabel(0, 1);
                break;

            case 18:
                // Show wait screen
                showMessage();
                // Start action
                new ActionThread(command, null, null, GameDisplay.selectedIndex).start();
                break;

            case 19:
                // Show wait screen
                showMessage();
                // Start action
                new ActionThread(command, null, null, 0).start();
                KeyInput.clearKeys();
                break;

            default:
                break;
        }
    }

    // Show a result dialog; popstackcount entries are removed from the stack first
    public static void showLevelResult(int new_msg_id, int new_return_state, int popstackcount) {
        // Only the index moves; the entries stay in the array. For example, stackTop 3 with
        // popstackcount 2 leaves stackTop 1.
        stackTop -= popstackcount;

        GameDisplay.dialogOpen = true;
        // The dialog size comes from image 58 when it is loaded, otherwise from the screen, less
        // 50 each way; a 240x320 screen gives 190x270 at (46,107). messageBuffer is shown with
        // whatever the caller put in it.
        int width = GameDisplay.width, height = GameDisplay.height;
        if (GameDisplay.images[58] != null) {
            width = GameDisplay.images[58].getWidth();
            height = GameDisplay.images[58].getHeight();
        }
        GameDisplay.showDialog(46, 107, width - 50, height - 50, messageBuffer, false, false, false);

        // State 81 makes update wait for the confirm key; returnState and returnArg, stored next,
        // decide where that key leads.
        screenState = 81;
        returnState = new_return_state;
        returnArg = new_msg_id;
        KeyInput.setSoftKeyLabel(3, 0);
        GameDisplay.repaint = true;
        GameDisplay.forceRedraw = true;
    }

    // Show a wait message
    public final void showMessage() {
        // The state is set to 45 before messageBuffer is overwritten with font string 75, so
        // update runs only the base logic while the action thread works.
        enterState(45);
        messageBuffer.setLength(0);
        messageBuffer.append(GameDisplay.font.getString(75));

        int width = GameDisplay.width, height = GameDisplay.height;
        if (GameDisplay.images[58] != null) {
            width = GameDisplay.images[58].getWidth();
            height = GameDisplay.images[58].getHeight();
        }
        GameDisplay.showDialog(46, 107, width - 50, height - 50, messageBuffer, false, false, false);
        KeyInput.clearKeys();
        GameDisplay.repaint = true;
    }

    // ---------------------------------------------------------------------------
    // U P D A T I N G M E T H O D S
    // ---------------------------------------------------------------------------

    // Update screen
    public final void update() {
        // Initialize this screen
        if (!initialized) {
            // initScreen runs once, on the first update after initialized is false.
            initScreen();
            initialized = true;
        }

        // Dialog showing a level result
        if (screenState == 81) {
            GameDisplay.refreshLayout(false, false);

            // The order of the checks matters: 31 must be tested before the general non-negative
            // case, otherwise it would be sent to goTo instead of opening name entry.
            if (KeyInput.isKeyHeld(131088) != 0) {
                if (returnState == 31) {
                    GameDisplay.repaint = true;
                    GameDisplay.forceRedraw = true;
                    screenState = 83;
                    KeyInput.clearKeys();
                    KeyInput.setSoftKeyLabel(0, 1);
                    return;
                }
                if (returnState >= 0) {
                    screenState = 4;
                    goTo(returnState);
                    GameDisplay.repaint = true;
                    GameDisplay.forceRedraw = true;
                    return;
                }
                // This point is reached only when returnState is negative, so the stored message
                // id doubles as the target state.
                enterState(returnArg);
                return;
            }
        } else if (screenState == 83) {
            // Name entry for score submission

            // Submit key enabled only while a player name is entered
            if (KeyInput.getSoftKeyLabel(0) != 3) {
                if (GameView.playerName.length() > 0) {
                    KeyInput.setSoftKeyLabel(3, 0);
                    GameDisplay.repaint = true;
                }
            } else {
                if (GameView.playerName.length() <= 0) {
                    KeyInput.setSoftKeyLabel(-1, 0);
                    GameDisplay.repaint = true;
                }
            }

            // Backing out works only while slot 1 shows label 0, which the focus switch sets when
            // the focused field is empty.
            if (KeyInput.isKeyHeld(262144) != 0 && !inputLocked && KeyInput.getSoftKeyLabel(1) == 0) {
                enterState(4);
                goTo(23);
                return;
            }

            // Text cursor blinking
            if (++blinkTimer == 6) {
                blinkTimer = 0;
                cursorVisible = !cursorVisible;
            }

            // Decrement a hint timer
            if (hintCountdown >= 0) {
                // Counts down to -1 and then clears the hint; for example, 2 takes three frames:
                // 1, 0, then -1 resets hintState. A value that is already negative is left alone.
                hintCountdown--;
                if (hintCountdown < 0) {
                    hintState = -1;
                }
            }

            // Route text input to the focused field
            if (nameFocus) {
                // The player field allows 15 characters, with menuSubMode 2 in action modes 1–3
                // and 0 otherwise; the opponent field allows 10 with menuSubMode 1.
                textLimit = 15;
                if (ActionThread.actionMode != 2 && ActionThread.actionMode != 1 && ActionThread.actionMode != 3) {
                    menuSubMode = 0;
                } else {
                    menuSubMode = 2;
                }
                setActiveText(playerName);
            } else {
                textLimit = 10;
                menuSubMode = 1;
                setActiveText(opponentName);
            }

            // Submit score
            if (KeyInput.isKeyHeld(268566528) != 0 && !inputLocked && GameView.playerName.length() > 0) {
                // Show wait screen
                showMessage();
                // Start action
                new ActionThread(14, GameView.playerName.toString(), GameView.opponentName.toString(), 0).start();
            }

            // Switch fields
            if (KeyInput.isKeyHeld(3145728) != 0 && !inputLocked && ActionThread.actionMode != 3) {
                // Toggle focus and reset text cursors
                nameFocus = !nameFocus;
                cursorVisible = true;
                blinkTimer = 0;
                GameDisplay.repaint = true;

                // Slot 1 follows the newly focused field: 219 when it holds text, 0 when empty.
                // The early returns end the frame only when the label actually changed.
                if (nameFocus) {
                    if (playerName.length() > 0) {
                        if (KeyInput.getSoftKeyLabel(1) != 219) {
                            KeyInput.setSoftKeyLabel(219, 1);
                            return; // End this frame for this update
                        }
                    } else {
                        if (KeyInput.getSoftKeyLabel(1) != 0) {
                            KeyInput.setSoftKeyLabel(0, 1);
                            return; // End this frame for this update
                        }
                    }
                } else {
                    if (opponentName.length() > 0) {
                        if (KeyInput.getSoftKeyLabel(1) != 219) {
                            KeyInput.setSoftKeyLabel(219, 1);
                            return; // End this frame for this update
                        }
                    } else {
                        if (KeyInput.getSoftKeyLabel(1) != 0) {
                            KeyInput.setSoftKeyLabel(0, 1);
                            return; // End this frame for this update
                        }
                    }
                }
            }
        } else if (screenState == 45) {
            // The wait state runs only the base update; the ActionThread started with the dialog
            // moves the screen on.
            super.update();
        } else if (screenState == 46) {
            // Score table
            if (KeyInput.getSoftKeyLabel(0) != 3) {
                KeyInput.setSoftKeyLabel(3, 0);
                GameDisplay.repaint = true;
            }
            // Leaving the score table goes through state 4 and goTo(returnState), just as the
            // result dialog does.
            if (KeyInput.isKeyHeld(268570624) != 0 && !inputLocked) {
                screenState = 4;
                goTo(returnState);
            }
        } else {
            // Game update
            super.update();

            // Back pops the navigation stack only while slot 0 shows label 0 and the stack is not
            // empty: goTo reads the top entry before stackTop is decremented.
            if (screenState == 4) {
                if (KeyInput.isKeyHeld(131072) != 0) {
                    // Return to the previous menu on the stack
                    if (KeyInput.getSoftKeyLabel(0) == 0) {
                        if (GameView.stackTop >= 0) {
                            GameView.goTo(GameView.stack[GameView.stackTop]);
                            GameView.stackTop--;
                        }
                    }

                    // A second entry is dropped when soft key 1 shows 19 and the stack still holds one.
                    if (KeyInput.getSoftKeyLabel(1) == 19 && stackTop >= 0) {
                        stackTop--;
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------
    // P A I N T I N G M E T H O D S
    // ---------------------------------------------------------------------------

    // Render screen
    public final void paintScreen(Graphics graphics) {
        // Paint game
        super.paintScreen(graphics);

        // The base game is always painted first; each state below draws over it and returns, so
        // only one overlay is drawn.
        if (screenState == 81) {
            drawBackground(graphics);
            drawHud(graphics);
            // Draw dialog
            GameDisplay.drawOverlay(graphics);
            return;
        }

        if (screenState == 43) {
            // Both lines use the width of string 79, so the status text shares the heading's left
            // edge. Subtraction binds tighter than the shift: on a 240-wide screen with width 100,
            // x is (240 - 100) >> 1 = 70.
            int width = GameDisplay.font.idWidth(79);
            GameDisplay.font.drawId(graphics, GameDisplay.width - width >> 1, 30, 79);
            GameDisplay.font.drawText(graphics, GameDisplay.width - width >> 1, 50, ActionThread.statusText);
            return;
        }

        if (screenState == 83) {
            // Name entry
            paintNameEntry(graphics);
            return;
        }

        if (screenState == 46) {
            drawBackground(graphics);
            drawHud(graphics);
            paintScoreTable(graphics);
            return;
        }

        // The wait dialog is drawn only while the game is not busy and no forced redraw is
        // pending.
        if (screenState == 45 && !GameView.busy && !GameDisplay.forceRedraw) {
            drawBackground(graphics);
            drawHud(graphics);

            // Draw dialog
            GameDisplay.drawOverlay(graphics);
        }
    }

    // ---------------------------------------------------------------------------
    // P A I N T F O R S C O R E S C R E E N
    // ---------------------------------------------------------------------------

    // Draw scores
    public static void paintScoreTable(Graphics graphics) {
        // Nothing is drawn while input is locked. With no results outside ScoreScreen, only the
        // overlay is drawn; on ScoreScreen with no results, only the borders and title appear.
        if (!inputLocked) {
            if (ActionThread.results.count <= 0) {
                if (!(GameDisplay.currentScreen instanceof ScoreScreen)) {
                    GameDisplay.drawOverlay(graphics);
                    return;
                }
            } else {
                GameDisplay.font.viewWidth = GameDisplay.width;

                // Background
                graphics.setColor(0x000000);
                graphics.fillRect(4, 80, 232, 165);

                // Alternating rows
                graphics.setColor(0x5E3602);
                // Three 15-pixel bands are drawn at y 120, 150 and 180 (88 + 30i + 2). Text rows
                // sit at 88 + (row + 2) * 15, giving 118, 133, 148 and so on.
                for (int i = 1; i <= 3; i++) {
                    graphics.fillRect(4, 88 + 2 * i * 15 + 2, 232, 15);
                }

                StringBuffer name = new StringBuffer();
                StringBuffer rank = new StringBuffer();
                StringBuffer score = new StringBuffer();

                // Draw scores
                for (int i = 0; i < ActionThread.results.count; i++) {
                    rank.setLength(0);
                    rank.append(i + 1);
                    name.setLength(0);

                    int value = ActionThread.results.scores[i];
                    name.append(ActionThread.results.names[i]);
                    score.setLength(0);
                    score.append(value);

                    // The gap after the rank is one non-breaking space wide. The name is
                    // reassigned to its shortened form, fitted between that gap and the
                    // right-aligned score: a 40-wide score with nameX 30 leaves 232 - 40 - 30 =
                    // 162 pixels.
                    int nameX_Spacing = GameDisplay.font.stringWidth("\u00a0");
                    int nameX = 8 + GameDisplay.font.textWidth(rank) + nameX_Spacing;
                    name = GameView.truncateText(name, (232 - GameDisplay.font.textWidth(score)) - nameX, "...");

                    GameDisplay.font.drawText(graphics, 8, 88 + (i + 2) * 15 + 0, rank);
                    GameDisplay.font.drawText(graphics, 8 + GameDisplay.font.textWidth(rank) + nameX_Spacing, 88 + (i + 2) * 15 + 0, name);
                    GameDisplay.font.drawText(graphics, 232 - GameDisplay.font.textWidth(score), 88 + (i + 2) * 15 + 0, score);
                }

                // The player's own line is drawn under heading 109, at y 221, only when
                // playerResult has entries and a valid index.
                if (ActionThread.playerResult.count != 0 && ActionThread.playerResult.index != -1) {
                    rank.setLength(0);
                    rank.append(ActionThread.playerResult.rank);
                    name.setLength(0);
                    int value = ActionThread.playerResult.scores[ActionThread.playerResult.index];
                    name.append(ActionThread.playerResult.names[ActionThread.playerResult.index]);
                    score.setLength(0);
                    score.append(value);

                    // On ScoreScreen, the rank column shows resultName and the score column shows
                    // finalScore; the name still comes from playerResult.
                    if (GameDisplay.currentScreen instanceof ScoreScreen) {
                        rank.setLength(0);
                        rank.append(ActionThread.resultName);
                        score.setLength(0);
                        score.append(ScoreScreen.finalScore);
                    }

                    int nameX_Spacing = GameDisplay.font.stringWidth("\u00a0");
                    int nameX = 8 + GameDisplay.font.textWidth(rank) + nameX_Spacing;
                    StringBuffer shortName = GameView.truncateText(name, (232 - GameDisplay.font.textWidth(score)) - nameX, "...");

                    GameDisplay.font.drawId(graphics, GameDisplay.width - GameDisplay.font.idWidth(109) >> 1, 208, 109);
                    GameDisplay.font.drawText(graphics, 8, 221, rank);
                    GameDisplay.font.drawText(graphics, 8 + GameDisplay.font.textWidth(rank) + nameX_Spacing, 221, shortName);
                    GameDisplay.font.drawText(graphics, 232 - GameDisplay.font.textWidth(score), 221, score);
                }
            }

            // Table borders
            graphics.setColor(0x999999);
            graphics.drawRect(4, 80, 231, 164);

            // Title
            GameDisplay.font.drawId(graphics, GameDisplay.width - GameDisplay.font.idWidth(120) >> 1, 88, 120);
        }
    }

    // ---------------------------------------------------------------------------
    // P A I N T F O R N A M E E N T R Y S C R E E N
    // ---------------------------------------------------------------------------

    private void paintNameEntry(Graphics graphics) {
        // Each input box starts 6 pixels below its label line's height; with lineHeight 12, yPos
        // is 122 and yPos2 is 172.
        int yPos = 104 + GameDisplay.font.lineHeight + 6;
        int yPos2 = 154 + GameDisplay.font.lineHeight + 6;
        int width = GameDisplay.width - 8;

        // Input
        graphics.setColor(0x000000);
        graphics.fillRect(4, yPos + 0, width, GameDisplay.font.lineHeight);
        graphics.setColor(0x8A0000);
        graphics.drawRect(4, yPos + 0, width, GameDisplay.font.lineHeight);

        // Text above dialog
        GameDisplay.font.drawId(graphics, GameDisplay.width - GameDisplay.font.idWidth(108) >> 1, 88, 108);

        // ----- Draw Player Name
        // Text above input
        GameDisplay.font.drawId(graphics, GameDisplay.width - GameDisplay.font.idWidth(78) >> 1, 104, 78);

        // Input, shortened from the front until it fits
        int nameWidth = GameDisplay.font.textWidth(playerName);
        StringBuffer playerNameTmp = new StringBuffer();
        playerNameTmp.append(playerName.toString());

        int i = 1;
        // The name is trimmed from the front one character per pass, behind a "..." prefix, until
        // its width plus the 5-pixel cursor fits inside the box. The first pass already drops one
        // character.
        while ((nameWidth + 5) > (width - 1)) {
            playerNameTmp.setLength(0);
            playerNameTmp.append("...");
            playerNameTmp.append(playerName.toString().substring(i, playerName.length()));
            nameWidth = GameDisplay.font.textWidth(playerNameTmp);
            i++;
        }
        GameDisplay.font.drawText(graphics, GameDisplay.width - nameWidth >> 1, yPos, playerNameTmp);


        // The opponent field is drawn only outside action mode 3, matching the focus lock in
        // update.
        if (ActionThread.actionMode != 3) {
            // ----- Draw Opponents Name
            graphics.setColor(0x000000);
            graphics.fillRect(4, yPos2 + 0, width, GameDisplay.font.lineHeight);
            graphics.setColor(0x8A0000);
            graphics.drawRect(4, yPos2 + 0, width, GameDisplay.font.lineHeight);

            // Text above input
            GameDisplay.font.drawId(graphics, GameDisplay.width - GameDisplay.font.idWidth(81) >> 1, 154, 81);

            // Input
            GameDisplay.font.drawText(graphics, GameDisplay.width - GameDisplay.font.textWidth(opponentName) >> 1, yPos2, opponentName);
        }

        // Text cursor
        {
            // The cursor x is screen centre plus half the focused text's width, so it lands right
            // after the centred text. The player's trimmed copy is measured so that the cursor
            // matches what is displayed.
            int offset, py;
            if (nameFocus) {
                py = yPos;
                offset = GameDisplay.font.textWidth(playerNameTmp) >> 1;
            } else {
                py = yPos2;
                offset = GameDisplay.font.textWidth(opponentName) >> 1;
            }

            if (cursorVisible) {
                graphics.fillRect((GameDisplay.width >> 1) + offset, py, 5, GameDisplay.font.lineHeight);
            }
        }
    }
}
