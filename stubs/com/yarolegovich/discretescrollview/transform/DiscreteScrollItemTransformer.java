/*
 * Stand-in for DiscreteScrollView's item transformer interface (com.yarolegovich:discrete-scrollview),
 * which no registry serves. position is the item's distance from the centre of the list in item
 * widths, from -1 (left) through 0 (centred) to 1 (right).
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
