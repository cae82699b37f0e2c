/*
 * Shared helper toMainMenu walks a fresh or restarted game through its start-up prompts to the
 * main menu. The test then unlocks Customise, adds gold and puts a costume on sale by calling
 * GameCanvas methods directly. It buys that costume, changes one swatch's red component and leaves
 * so the records are saved. A restart on the same record stores must show the gold, offer the
 * costume in an arcade fight and paint it with the edited colour. The palettes helper reads a
 * sprite's palette table through its layer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Customise (menu 34): a costume is bought with gold, the custom palette edited, both kept and worn in a fight. */
public class CustomiseTest {
    static void toMainMenu(EmulatorHarness h) throws Exception {
        // The menus count as ready once currentMenu is not negative.
        h.waitUntil("menus", 30000, () -> h.scene() == 50 && h.getInt("currentMenu") >= 0);
        if (h.getInt("currentMenu") == 0) {
            h.tap(EmulatorHarness.SOFT_LEFT);                 // language, on the first start only
        }
        h.waitUntil("sound prompt", 5000, () -> h.getInt("currentMenu") == 1);
        h.tap(EmulatorHarness.SOFT_LEFT);
        h.waitScene(40, 10000);
        // Scene 40 is entered before the prompt is drawn, so the '5' is held back until
        // promptShown is true.
        h.waitUntil("prompt", 5000, () -> (Boolean) h.get("promptShown"));
        h.tap('5');
        h.waitUntil("main menu", 20000, () -> h.scene() == 50 && h.getInt("currentMenu") == 2);
    }

    static int[][] palettes(EmulatorHarness h, Object sprite) throws Exception {
        // The rows are palette numbers and the columns colour entries, so [7][1] below is entry 1
        // of palette 7.
        return (int[][]) h.get(h.get(sprite, "layer"), "palettes");
    }

    @Test
    public void buyEditKeepAndWear() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        toMainMenu(h);
        // call picks the first method with this name and argument count, and the boxed arguments
        // are unboxed to match its parameter types.
        h.call("awardSlot", 1, false);                        // story cleared: Customise unlocked
        h.call("addGold", 6000);
        h.call("setCell", 2, 7, 1);                           // fighter 2's costume 7 on sale (7000 G)
        h.tap(EmulatorHarness.FIRE);                          // Play
        // Four steps down from the first entry of the play menu reach Customise.
        for (int i = 0; i < 4; i++) {
            h.tap(EmulatorHarness.DOWN);
        }
        h.tap(EmulatorHarness.FIRE);                          // Customise
        assertEquals(34, h.getInt("currentMenu"));
        h.tap(EmulatorHarness.RIGHT);
        h.tap(EmulatorHarness.RIGHT);                         // fighter 2
        h.tap(EmulatorHarness.DOWN);
        h.tap(EmulatorHarness.LEFT);                          // costume 7, past the hidden ones
        assertEquals(2, h.getInt("shopFighter"));
        assertEquals(7, h.getInt("shopRank"));

        // The price is 7000 and the gold is 6000, so the purchase is refused: shopState becomes 5
        // and the gold stays unchanged.
        h.tap(EmulatorHarness.SOFT_LEFT);                     // buy: too little gold
        assertEquals(5, h.getInt("shopState"));
        assertEquals(6000, h.getInt("gold"));
        // SOFT_RIGHT closes the refusal; 6000 + 2000 = 8000, and after the 7000 purchase 1000
        // remains.
        h.tap(EmulatorHarness.SOFT_RIGHT);
        h.call("addGold", 2000);
        h.tap(EmulatorHarness.SOFT_LEFT);                     // buy, confirm
        h.tap(EmulatorHarness.SOFT_LEFT);
        assertEquals(1000, h.getInt("gold"));
        // The cell goes from 1 (on sale) to 2 once the costume is bought.
        assertEquals(2, ((byte[][]) h.get("board"))[2][7]);

        h.tap(EmulatorHarness.DOWN);                          // swatch grid
        h.tap(EmulatorHarness.LEFT);                          // fewer swatches than columns: the last one
        // Stepping LEFT from swatch 0 wraps to index count - 1 of this fighter's custom colours.
        assertEquals(((int[]) h.get("customColorCounts"))[2] - 1, h.getInt("swatchIndex"));
        h.tap(EmulatorHarness.RIGHT);                         // and on to the first
        h.tap(EmulatorHarness.FIRE);                          // edit swatch 0
        int before = ((int[][]) h.get("customPalettes"))[2][0];
        h.tap(EmulatorHarness.RIGHT);                         // red up (wraps past 254)
        h.tap(EmulatorHarness.FIRE);                          // apply
        int colour = ((int[][]) h.get("customPalettes"))[2][0];
        assertNotEquals(before, colour);
        // The low 16 bits hold green and blue, which must stay as they were.
        assertEquals(before & 0xFFFF, colour & 0xFFFF);       // only red changed
        // The sprite is expected to show custom swatch 0 as entry 1 of palette 7, with the alpha
        // set to opaque.
        assertEquals(colour | 0xFF000000, palettes(h, h.get("shopSprite"))[7][1]);
        h.tap(EmulatorHarness.SOFT_RIGHT);                    // leave: records 0 and 3 saved
        h.waitUntil("play menu", 5000, () -> h.getInt("currentMenu") == 15);

        // restart hands over this run's record stores, so only what leaving Customise saved
        // carries over.
        EmulatorHarness again = h.restart();
        toMainMenu(again);
        assertEquals(1000, again.getInt("gold"));
        again.tap(EmulatorHarness.FIRE);                      // Play
        again.tap(EmulatorHarness.FIRE);                      // Arcade
        again.waitUntil("cells", 10000, () -> again.getInt("boardState") == 1);
        again.tap(EmulatorHarness.RIGHT);
        again.tap(EmulatorHarness.RIGHT);                     // fighter 2
        again.tap(EmulatorHarness.FIRE);
        // Steps down until the cursor rests on costume 7, which must be in the owned list.
        while (((int[]) again.get("ownedCostumes"))[again.getInt("costumeCursor")] != 7) {
            again.tap(EmulatorHarness.DOWN);                  // the owned costumes: 0, 1, 7
        }
        again.tap(EmulatorHarness.FIRE);
        again.waitScene(60, 30000);
        // fighterTypes[2] picks the entry of fighterSprites that holds fighter 2's sprite.
        Object sprite = ((Object[]) again.get("fighterSprites"))[((byte[]) again.get("fighterTypes"))[2]];
        assertEquals(7, again.get(again.get(sprite, "layer"), "currentPalette"));
        assertEquals(colour | 0xFF000000, palettes(again, sprite)[7][1]);
    }
}
