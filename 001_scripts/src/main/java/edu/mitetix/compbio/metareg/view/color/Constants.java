package edu.mitetix.compbio.metareg.view.color;

import java.awt.Color;

/**
 * This class contains various default values that would be used in
 * all color handling dialogs etc.
 */
public class Constants {

    private Constants() {
    }

    /**
     * These must match the ColoringManager field defaults; changing only one set makes them
     * disagree.
     */
    public static final Color NODE_FG_COLOR     = new Color(0.2f, 0, 0.5f);
    public static final Color NODE_BG_COLOR     = new Color(215, 215, 255);
}
