/*
 * Stand-in for the colorpickerdialog library (com.github.mummyding), which no registry serves:
 * told the colour the user tapped in a ColorPickerDialog.
 */
package com.github.mummyding.colorpickerdialog;

public interface OnColorChangedListener {
    void onColorChanged(int newColor);
}
