package com.caldaza.gui;

import com.caldaza.gui.dialog.CaldaZaHaveBackButtonFragment;
import com.caldaza.model.MUrl;

/**
 * The page an in-game notice (type 2) opens over the game.
 */
public class DialogInGameFragment extends CaldaZaHaveBackButtonFragment {

    public DialogInGameFragment(MUrl url) {
        super(url);
    }
}
