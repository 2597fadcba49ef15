/*
 * Shows one screen of a stacked menu system: a list of MenuItem rows with fixed header rows, an
 * optional title band, scroll arrows, a border, soft-key labels and an optional nested submenu
 * drawn on top. Keys either move a highlighted cursor (kinds 3 and 0x1f), scroll a block of text
 * (other kinds) or run soft-key actions. Results leave through MahjongCanvas.speak, the output
 * vector and the history stack, and the screen then removes itself from MahjongCanvas.menus.stack.
 * paint sets lastIndex, and key handling reads it, so scrolling is only accurate after a paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements Paintable {

    /**
     * Kinds 3 and 0x1f are cursor lists with a highlighted row; 2 and 4 clear the menus' busy flag
     * in runAction; 6 hides scroll arrows; kind 2 without soft keys is dismissed by any other key.
     */
    public int kind;
    public String title;
    /**
     * Group letter compared by showPrompt with the "(g:" marker of history entries; buildSubmenu
     * tags new menus with the following letter.
     */
    public char group;
    public Vector items;
    /**
     * While non-null it is painted over this screen and receives every key.
     */
    public MenuScreen submenu;
    /**
     * Spoken when RIGHT is pressed on the last page, closing the screen.
     */
    public String nextAction;
    /**
     * Spoken when LEFT is pressed on the first page, then cleared.
     */
    public String pendingAction;
    /**
     * -1 draws the full background, -3 a framed panel, any other value a filled region.
     */
    public int mode;
    public int width;
    public int left;
    public int top;
    public int bottom;
    /**
     * Four slots: [1] and [3] are the left and right labels, [0] and [2] the actions run by keys
     * -6 and -7 when the matching label is non-null.
     */
    public String[] softKeys;
    public String[] menuNames;
    /**
     * Counted from the first row after the headers, so the item sits at selectedIndex +
     * headerCount.
     */
    public int selectedIndex;
    /**
     * Absolute index of the last row paint managed to draw.
     */
    public int lastIndex;
    /**
     * Absolute index of the first scrolled row; paint never starts it above headerCount.
     */
    public int scrollIndex;
    /**
     * Above 0 draws a border; 2 also highlights the soft-key labels.
     */
    public byte softKeyState;
    public String prefix = "";
    public int drawnHeight;
    /**
     * Grows with every row added by addWrappedLines; once it exceeds bottom - top, scrolling and
     * arrows are enabled.
     */
    public int contentHeight;
    public boolean isLinear;
    public int drawnCount;
    /**
     * Leading rows drawn at the top on every paint whatever the scroll position.
     */
    public int headerCount;
    /**
     * Rows moved by a page turn in moveCursor; it only grows, to the largest visible count seen.
     */
    public int pageStep;

    /**
     * Width is the screen width less 20 pixels; left, top and bottom stay 0 until assigned.
     */
    public MenuScreen(int kind) {
        this.kind = kind;
        this.width = MahjongCanvas.screenWidth - 20;
        this.items = new Vector();
    }

    public final void paint(Graphics g) {
        MenuItem item;
        if (mode == -1) {
            MahjongCanvas.renderer.drawBackground(g);
        } else if (mode == -3) {
            MahjongCanvas.renderer.drawFrame(g, "tou5", left, top - 2, width, bottom - top + 2);
        } else {
            MahjongCanvas.renderer.fillRegion(g, left, top - 2, width, bottom - top + 2);
        }
        drawnHeight = 0;
        int startIdx;
        // Header rows are always drawn in white first, stacking their heights in drawnHeight.
        for (startIdx = 0; startIdx < headerCount; startIdx++) {
            item = (MenuItem) items.elementAt(startIdx);
            g.setClip(left, top, width, bottom - top);
            item.draw(g, 0xFFFFFF, left, top + drawnHeight, false);
            drawnHeight += item.height;
        }
        // Scrolled rows start after the headers even when scrollIndex is smaller.
        startIdx = scrollIndex < startIdx ? startIdx : scrollIndex;
        drawnCount = 0;
        // Rows are drawn until one would cross bottom. Example: view height 30 and 12-pixel rows
        // from index 2 draw rows 2 and 3; row 4 would end at 36, so the loop stops with lastIndex
        // 3.
        while (drawnHeight < bottom - top) {
            // The pass that breaks is counted too; one is taken back afterwards when the content
            // overflows.
            drawnCount++;
            if (startIdx >= items.size()) break;
            item = (MenuItem) items.elementAt(startIdx);
            if (top + drawnHeight + item.height > bottom) break;
            g.setClip(left, top, width, bottom - top);
            // Only cursor lists highlight the selected row, found by adding headerCount to
            // selectedIndex.
            if (startIdx == selectedIndex + headerCount && (kind == 3 || kind == 0x1f)) {
                g.setColor(0xD8B8A3);
                g.fillRect(left, top + drawnHeight, width, item.height);
            }
            item.rowWidth = width;
            // The last argument is true only for the selected row of a kind 3 list whose text is
            // wider than the row.
            item.draw(g, 0, left, top + drawnHeight,
                    startIdx == selectedIndex + headerCount && kind == 3 && item.textWidth > width);
            drawnHeight += item.height;
            lastIndex = startIdx;
            startIdx++;
        }
        if (contentHeight > bottom - top) {
            drawnCount--;
        }
        if (title != null) {
            // The title band sits just below bottom, one soft-key height tall.
            g.setClip(left, bottom, width, MahjongCanvas.softKeyHeight);
            g.setColor(0xC46B82);
            g.fillRect(left, bottom, width, MahjongCanvas.softKeyHeight);
            g.setColor(0xFFFFFF);
            // The title is centred on the screen under the list area.
            g.drawString(title, MahjongCanvas.screenWidth / 2, bottom, Graphics.HCENTER | Graphics.TOP);
        }
        if (contentHeight > bottom - top && kind != 6) {
            // Arrows bob by animFrame % 4 pixels; up shows when rows past the headers are hidden
            // above, down when rows remain after lastIndex.
            int phase = MahjongCanvas.animFrame % 4;
            if (scrollIndex > headerCount) {
                MahjongCanvas.renderer.drawArrow(g, 64, top - phase, 2);
            }
            if (lastIndex < items.size() - 1) {
                MahjongCanvas.renderer.drawArrow(g, 64, bottom - 12 + phase, 3);
            }
        }
        if (softKeyState > 0) {
            // The border reaches further down to take in the title band when there is one.
            int bottomY = bottom + 5;
            if (title != null) {
                bottomY += MahjongCanvas.softKeyHeight;
            }
            MahjongCanvas.renderer.drawBorder(g, left - 5, top - 7, left + width + 5, bottomY);
        }
        if (softKeys != null) {
            MahjongCanvas.renderer.drawLabel(g, softKeys[1], softKeys[3], softKeyState == 2);
        }
        // Painted last so the submenu overlays this screen.
        if (submenu != null) {
            submenu.paint(g);
        }
    }

    /**
     * Returns -1000 on every path; the real effects are on this screen, MahjongCanvas.speak and
     * the menu stack.
     */
    public final int handleKey(int keyCode) {
        int action = MahjongCanvas.mapKey(keyCode);

        if (submenu != null) {
            // -7 closes only the submenu and leaves this screen open.
            if (keyCode == -7) {
                submenu = null;
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                // The spoken text is prefix, then this list's selected label for kind 3, then the
                // submenu's selected label; both submenu and screen close.
                String combinedLabels = prefix;
                if (kind == 3) {
                    MenuItem item = (MenuItem) items.elementAt(selectedIndex + headerCount);
                    combinedLabels = combinedLabels + item.label;
                }
                MenuItem subItem = (MenuItem) submenu.items.elementAt(submenu.selectedIndex + submenu.headerCount);
                combinedLabels = combinedLabels + subItem.label;
                MahjongCanvas.speak(combinedLabels);
                submenu = null;
                MahjongCanvas.menus.stack.removeElement(this);
            } else {
                // Other keys move the submenu's cursor; LEFT or RIGHT past its ends still use this
                // screen's pending and next actions and close this screen.
                moveCursor(submenu, action);
            }
        } else if (kind == 3 || kind == 0x1f) {
            if (keyCode == -7) {
                // A linear menu can only be backed out of with -7 when its group is above 'a'.
                if (!isLinear || group > 'a') {
                    showPrompt(this, group);
                    MahjongCanvas.menus.stack.removeElement(this);
                }
            } else if (keyCode >= '1' && keyCode <= '9') {
                selectItem(keyCode - '1');
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                selectItem(selectedIndex);
            } else {
                moveCursor(this, action);
            }
        } else if (action == Canvas.UP) {
            // Text views scroll one row at a time and only when the content overflows.
            if (contentHeight > bottom - top && scrollIndex > 0) {
                scrollIndex--;
            }
        } else if (action == Canvas.DOWN) {
            if (contentHeight > bottom - top && lastIndex < items.size() - 1) {
                scrollIndex++;
            }
        } else if (action == Canvas.LEFT) {
            // On the first row LEFT leaves the screen, but only when a pending action exists.
            if (scrollIndex <= 0) {
                if (pendingAction != null) {
                    MahjongCanvas.speak(pendingAction);
                    pendingAction = null;
                    MahjongCanvas.menus.stack.removeElement(this);
                    MahjongCanvas.menus.busy = false;
                }
            } else {
                // Walk back from the row above the view until a page of height is filled
                lastIndex = scrollIndex - 1;
                // Example: rows 10 high, view 25, scrollIndex 5: rows 4 and 3 total 20, row 2
                // brings 30 > 25, so scrollIndex becomes 3.
                int totalHeight = 0;
                int i = lastIndex;
                while (i >= 0) {
                    MenuItem item = (MenuItem) items.elementAt(i);
                    totalHeight += item.height;
                    if (totalHeight > bottom - top) {
                        scrollIndex = i + 1;
                        break;
                    }
                    lastIndex = i - 1;
                    i--;
                }
                // Reaching row 0 without filling a page shows from the start.
                if (i < 0) {
                    scrollIndex = 0;
                }
            }
        } else if (action == Canvas.RIGHT) {
            // The next page begins after the last drawn row; on the last page nextAction is spoken
            // and the screen closes.
            if (lastIndex < items.size() - 1) {
                scrollIndex = lastIndex + 1;
            } else if (nextAction != null) {
                MahjongCanvas.speak(nextAction);
                pendingAction = null;
                MahjongCanvas.menus.stack.removeElement(this);
                MahjongCanvas.menus.busy = false;
            }
            if (contentHeight > bottom - top && lastIndex < items.size() - 1) {
                scrollIndex = lastIndex + 1;
            }
        } else if (softKeys == null && kind == 2) {
            // Any other key dismisses it, restoring an earlier prompt only when a group is set.
            if (group > 0) {
                showPrompt(this, group);
            }
            MahjongCanvas.menus.stack.removeElement(this);
            MahjongCanvas.menus.busy = false;
        } else if (softKeys != null) {
            if (softKeys[1] != null && keyCode == -6) {
                if (menuNames != null) {
                    // With menuNames the left soft key opens a submenu of all names instead of
                    // running an action.
                    submenu = MahjongCanvas.menus.openMenu(buildMenuList(), false);
                } else {
                    runAction(prefix + softKeys[0]);
                }
            } else if (softKeys[3] != null && keyCode == -7) {
                runAction(prefix + softKeys[2]);
            }
        }
        return -1000;
    }

    /**
     * Works on target, which is this screen or its submenu, but pending and next actions are
     * always read from this screen.
     */
    private void moveCursor(MenuScreen target, int direction) {
        int visibleCount = target.lastIndex - target.scrollIndex + 1;
        // pageStep becomes the visible row count of the last paint when that is larger.
        if (target.pageStep < visibleCount) {
            target.pageStep = visibleCount;
        }
        if (direction == Canvas.UP) {
            // UP and DOWN wrap between the first and last selectable rows.
            if (target.selectedIndex > 0) target.selectedIndex--;
            else target.selectedIndex = target.items.size() - target.headerCount - 1;
        } else if (direction == Canvas.DOWN) {
            if (target.selectedIndex < target.items.size() - target.headerCount - 1) {
                target.selectedIndex++;
            } else {
                target.selectedIndex = 0;
            }
        } else if (direction == Canvas.LEFT) {
            if (target.scrollIndex > target.headerCount) {
                // Scroll, last row and cursor all move back by one page, then scroll is clamped to
                // the headers and the cursor to 0.
                target.scrollIndex -= target.pageStep;
                target.lastIndex -= target.pageStep;
                target.selectedIndex -= target.pageStep;
                if (target.scrollIndex < target.headerCount) target.scrollIndex = target.headerCount;
                if (target.selectedIndex < 0) target.selectedIndex = 0;
            } else if (pendingAction != null) {
                // At the first page the pending action is spoken and this screen, not target,
                // leaves the stack.
                MahjongCanvas.speak(pendingAction);
                pendingAction = null;
                MahjongCanvas.menus.stack.removeElement(this);
            }
        } else if (direction == Canvas.RIGHT) {
            if (target.lastIndex < target.items.size() - 1) {
                // Example: 12 items, 1 header, scrollIndex 11, lastIndex 10, pageStep 5, cursor 7
                // gives scroll 16 clamped to 11 and cursor 12 clamped to 10.
                target.scrollIndex += target.pageStep;
                target.lastIndex += target.pageStep;
                target.selectedIndex += target.pageStep;
                int overflow = target.items.size() - 1 - target.scrollIndex;
                if (overflow < 0) target.scrollIndex += overflow;
                int selectOverflow = target.items.size() - 1 - target.headerCount - target.selectedIndex;
                if (selectOverflow < 0) target.selectedIndex += selectOverflow;
            } else if (nextAction != null) {
                MahjongCanvas.speak(nextAction);
                pendingAction = null;
                MahjongCanvas.menus.stack.removeElement(this);
            }
        }
        // Pull the view up so the selected row is not above the first scrolled row.
        while (target.scrollIndex > target.selectedIndex + target.headerCount) {
            target.scrollIndex--;
        }
        // Push the view down by the gap between the selected row and lastIndex, which paint
        // recomputes later. Example: lastIndex 7 and selected row 9 add 2 to scrollIndex.
        for (int i = 0; target.lastIndex + i < target.selectedIndex + target.headerCount; i++) {
            target.scrollIndex++;
        }
    }

    /**
     * Acts on a row given relative to the headers; it ignores the call while Guard.isBlocked() is
     * true or when the row does not exist.
     */
    private void selectItem(int index) {
        if (Guard.isBlocked()) return;
        if (index < 0 || index + headerCount >= items.size()) return;

        selectedIndex = index;
        MenuItem item = (MenuItem) items.elementAt(selectedIndex + headerCount);
        // A marker at position 0 is treated as absent.
        int markerPos = item.spec.indexOf('\u0018');
        if (markerPos > 0) {
            if (menuNames == null) {
                // Without menuNames the marker describes a menu that buildSubmenu writes to output
                // before this screen closes.
                buildSubmenu(item, markerPos);
                MahjongCanvas.menus.stack.removeElement(this);
            } else {
                StringBuffer buf = new StringBuffer("<menu(s)(nonum)>");
                char spec = item.spec.charAt(markerPos + 1);
                // A 'z' right after the marker lists every name.
                if (spec == 'z') {
                    for (int i = 0; i < menuNames.length; i++) {
                        buf.append('|');
                        buf.append(menuNames[i]);
                    }
                } else {
                    // Each following char is a base-36 digit indexing menuNames
                    for (int i = markerPos + 1; i < item.spec.length(); i++) {
                        char ch = item.spec.charAt(i);
                        int nameIndex;
                        // Example: 'c' gives 12 and '3' gives 3; characters past 'z' give values
                        // of 36 and over and are skipped.
                        if (ch >= 'a') {
                            nameIndex = ch - 'a' + 10;
                        } else {
                            nameIndex = ch - '0';
                        }
                        if (nameIndex >= 0 && nameIndex < 36) {
                            buf.append('|');
                            buf.append(menuNames[nameIndex]);
                        }
                    }
                }
                // This screen stays on the stack under the submenu; confirming goes through the
                // submenu branch of handleKey.
                submenu = MahjongCanvas.menus.openMenu(buf.toString(), false);
            }
        } else if (isLinear) {
            if (item.label.charAt(0) == '1') {
                // The label after the '1' becomes the prompt text, shown with this screen's
                // prefix.
                MahjongCanvas.promptText = item.label.substring(1);
                MahjongCanvas.promptPrefix = prefix;
                MahjongCanvas.promptTimeout = 600;
                MahjongCanvas.startPrompt();
                MahjongCanvas.menus.stack.removeElement(this);
            } else if (item.label.charAt(0) == '\u001c') {
                MahjongCanvas.speak(item.label);
                MahjongCanvas.menus.stack.removeElement(this);
            }
        } else {
            // An empty prefix plus label is not spoken, but the screen still closes.
            String result = prefix + item.label;
            if (result.length() > 0) {
                MahjongCanvas.speak(result);
            }
            MahjongCanvas.menus.stack.removeElement(this);
        }
    }

    private String buildMenuList() {
        // Each name becomes one '|'-separated entry after the header, so an empty menuNames gives
        // the header alone.
        StringBuffer buf = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < menuNames.length; i++) {
            buf.append('|');
            buf.append(menuNames[i]);
        }
        return buf.toString();
    }

    private void runAction(String action) {
        // A lone ESC character restores the previous prompt instead of being spoken; an empty
        // string speaks nothing, and the screen always closes.
        if (action.equals("\u001B")) {
            showPrompt(this, group);
        } else if (action.length() > 0) {
            MahjongCanvas.speak(action);
        }
        if (kind == 2 || kind == 4) {
            MahjongCanvas.menus.busy = false;
        }
        MahjongCanvas.menus.stack.removeElement(this);
    }

    /**
     * With a null screen the fallback prompt is just "?"; otherwise it is the screen's prefix plus
     * "?".
     */
    public static void showPrompt(MenuScreen screen, char group) {
        String promptText = null;
        // Discard history entries whose group marker is at or above the given group
        while (!MahjongCanvas.history.empty()) {
            promptText = (String) MahjongCanvas.history.pop();
            int bracketStart = promptText.indexOf("(g:");
            // An entry without a group marker is kept at once.
            if (bracketStart < 0) break;
            if (promptText.charAt(bracketStart + 3) >= group) {
                promptText = null;
            } else {
                break;
            }
        }
        // Null when history ran out or its last entry was discarded: ask with "?" and unlock keys.
        if (promptText == null) {
            if (screen != null) {
                MahjongCanvas.speak(screen.prefix + "?");
            } else {
                MahjongCanvas.speak("?");
            }
            MahjongCanvas.keyLocked = false;
        } else {
            // The kept entry is shown again and pushed back so a later call can find it.
            MahjongCanvas.output.addElement(promptText);
            MahjongCanvas.history.push(promptText);
            // Groups c, e, g and so on up to w also ask with "?" after restoring; a linear screen
            // skips this.
            if (group > 'a' && group < 'y' && (group - 'a') % 2 == 0) {
                if (screen == null) {
                    MahjongCanvas.speak("?");
                } else if (!screen.isLinear) {
                    MahjongCanvas.speak(screen.prefix + "?");
                }
            }
        }
    }

    /**
     * Writes a menu description to MahjongCanvas.output rather than opening a screen here.
     */
    private void buildSubmenu(MenuItem item, int markerPos) {
        if (item.spec.charAt(markerPos + 1) == 's') {
            // Example: a marker followed by 's' and '2' adds "<r>select2 " followed by prefix and
            // label.
            String selectPrefix = "<r>select" + item.spec.charAt(markerPos + 2) + " ";
            if (prefix != null) {
                selectPrefix = selectPrefix + prefix;
            }
            MahjongCanvas.output.addElement(selectPrefix + item.label);
        } else {

            StringBuffer buf = new StringBuffer("<menu");
            // Menus from a lettered group are tagged with the next letter, so showPrompt can later
            // drop them.
            if (group >= 'a') {
                buf.append("(g:");
                buf.append((char)(group + 1));
                buf.append(")");
            }
            buf.append(">");
            // Text between the first '.' and the marker becomes the heading; with no '.' it starts
            // at index 0.
            buf.append(item.spec.substring(item.spec.indexOf(".") + 1, markerPos));
            // Key letters run from after the marker to the next ';', or to the end of the spec.
            int endPos = item.spec.indexOf(";", markerPos + 1);
            if (endPos < 0) endPos = item.spec.length();
            for (int i = markerPos + 1; i < endPos; i++) {
                char ch = item.spec.charAt(i);
                // Only chars 'a' to 'r' index keyNames, at offsets 0 to 17. A null entry drops the
                // whole menu without adding it to output.
                if (ch < 'a' || ch > 'r') continue;
                String keyName = MahjongCanvas.keyNames[ch - 'a'];
                if (keyName == null) return;
                // Each entry reads "[prefix label letter]" followed by the key name.
                buf.append("|[");
                if (prefix != null) buf.append(prefix);
                buf.append(item.label);
                buf.append(" ");
                buf.append(ch);
                buf.append("]");
                buf.append(keyName);
            }
            // Further entries come from the renderer's scan of the spec past endPos; each entry's
            // characters from index 1 up to its first ']' go inside the brackets.
            MahjongCanvas.renderer.startScan(item.spec, endPos + 1, ";[");
            String entry;
            while ((entry = MahjongCanvas.renderer.nextScanned()) != null) {
                int bkt = entry.indexOf("]");
                buf.append("|[");
                if (prefix != null) buf.append(prefix);
                buf.append(item.label);
                buf.append(" ");
                buf.append(entry.substring(1, bkt));
                buf.append("]");
                buf.append(entry.substring(bkt + 1));
            }
            MahjongCanvas.output.addElement(buf.toString());
        }
    }

    /**
     * Reports 0 for any input and never reads locations.
     */
    public final byte measureRows(Vector locations) {
        return 0;
    }

    /**
     * Splits text into wrapped rows, appends them to items and returns the height they add.
     */
    public final int addWrappedLines(String text, char group, int lineHeight) {
        char currentGroup = group;
        int offset = 0;
        int totalHeight = 0;
        while (offset < text.length()) {
            MenuItem item = new MenuItem();
            // wrap returns where the next row starts; the loop ends only when that reaches the
            // end, so empty text adds nothing and returns 0.
            offset = item.wrap(text, offset, lineHeight, currentGroup, group);
            // Each row's starting group is read back from the static MenuItem.nextGroup set by the
            // previous wrap.
            currentGroup = MenuItem.nextGroup;
            totalHeight += item.height;
            // contentHeight keeps growing across calls, unlike totalHeight, which covers this call
            // only.
            contentHeight += item.height;
            items.addElement(item);
        }
        return totalHeight;
    }
}
