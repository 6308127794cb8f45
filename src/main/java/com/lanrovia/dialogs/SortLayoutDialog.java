/*
 * Shows a dialog where the user picks a photo sort field (date, size or name), ascending or
 * descending order, optional grouping by date and a column count, then saves the choice and posts
 * a change event. show() inflates the layout and pre-checks the controls from the saved order
 * through applySavedSelection. It then wires listeners that copy each radio choice into instance
 * fields, and the Apply handler combines those fields into one SortOrder. The group-by view fields
 * are shared with setGroupByEnabled, so they must be looked up before applySavedSelection runs.
 */
package com.lanrovia.dialogs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;

import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.albumlist.AlbumListMode;
import seltatra.com.lanrovia.model.PhotoAlbum;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PhotoSorter;
import com.lanrovia.utils.PureUtils;

public class SortLayoutDialog {

    /**
     * Starts true and is changed only by the save checkbox, which is hidden in list mode. On
     * Apply, true writes per-album preferences when an album is given, and false writes the
     * default album preferences.
     */
    private boolean saveSettings = true;
    /**
     * At most one of these is true at a time, because every sort listener branch and every
     * applySavedSelection branch sets all three. If none is true, Apply falls back to
     * DateDescending.
     */
    private boolean dateSelected, sizeSelected, alphaSelected;
    private boolean groupByDate;
    /**
     * A value of 0 hides the column controls; otherwise the column radio listener sets 2, 3 or 4.
     */
    private int columns;
    private boolean descending;
    private RadioButton sortBySizeButton;

    private RadioGroup groupByGroup;
    private TextView groupByHeader;
    private RadioButton groupByNoneButton, groupByDateButton;

    /**
     * A non-null listMode means the dialog configures a tag, album or nested list rather than one
     * album's photos. In that case it hides size sorting, grouping and the save checkbox, and
     * Apply saves to list preferences instead. album may be null.
     */
    public void show(final BaseGalleryActivity activity, int savedColumns, PhotoSorter.SortOrder savedSort,
                     final AlbumListMode listMode, final PhotoAlbum album)
    {
        columns = savedColumns;
        final android.view.LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.sort_layout_dialog, null);
        PureUtils.applyFonts(layout);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertTheme);
        builder.setView(layout);

        // These lookups must come before applySavedSelection, which calls setGroupByEnabled on
        // these views for size and name orders.
        groupByGroup = (RadioGroup)layout.findViewById(R.id.group_by_group);
        groupByHeader = (TextView)layout.findViewById(R.id.group_by_header);
        groupByNoneButton = (RadioButton)layout.findViewById(R.id.group_by_none);
        groupByDateButton = (RadioButton)layout.findViewById(R.id.group_by_date);

        // The saved state is checked here, before any listener below is attached, so these
        // setChecked calls fire no listener. That is why applySavedSelection also sets the fields
        // itself.
        applySavedSelection(savedSort, columns, layout);

        RadioGroup sortByGroup = (RadioGroup) layout.findViewById(R.id.sort_by_group);
        sortBySizeButton = (RadioButton)layout.findViewById(R.id.sort_by_size);
        CheckBox saveSettingsCheckBox = (CheckBox)layout.findViewById(R.id.save_sort_settings);
        // In list mode Apply never reads saveSettings, so the checkbox is hidden rather than
        // wired.
        if(listMode != null) {
            saveSettingsCheckBox.setVisibility(View.GONE);
        } else {
            saveSettingsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveSettings = isChecked;
                }
            });
        }

        // Choosing date makes the group-by controls usable again, while size and name dim them.
        // groupByDate itself is left unchanged, so a date grouping chosen earlier returns if the
        // user switches back to date.
        sortByGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.sort_by_date:
                        dateSelected = true;
                        sizeSelected = false;
                        alphaSelected = false;
                        setGroupByEnabled(true);
                        break;
                    case R.id.sort_by_size:
                        dateSelected = false;
                        sizeSelected = true;
                        alphaSelected = false;
                        setGroupByEnabled(false);
                        break;
                    case R.id.sort_by_alpha:
                        dateSelected = false;
                        sizeSelected = false;
                        alphaSelected = true;
                        setGroupByEnabled(false);
                        break;
                }
            }
        });

        // Grouping only applies to date sorting of album contents, and list mode offers no size
        // sort. The sort listener may still call setGroupByEnabled on these hidden views, which
        // only changes their alpha and clickability.
        if(listMode != null) {
            groupByHeader.setVisibility(View.GONE);
            sortBySizeButton.setVisibility(View.GONE);
            groupByGroup.setVisibility(View.GONE);
        } else {
            groupByGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch(checkedId) {
                        case R.id.group_by_date:
                            groupByDate = true;
                            break;
                        case R.id.group_by_none:
                            groupByDate = false;
                            break;
                    }
                }
            });
        }

        RadioGroup orderByGroup = (RadioGroup) layout.findViewById(R.id.order_by_group);
        orderByGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId) {
                    case R.id.order_ascending:
                        descending = false;
                        break;
                    case R.id.order_descending:
                        descending = true;
                        break;
                }
            }
        });

        RadioGroup columnsGroup = (RadioGroup) layout.findViewById(R.id.columns_group);
        // A savedColumns of 0 tells the dialog that the caller has no column setting, so both the
        // group and its header are hidden and columns stays 0.
        if(columns == 0) {
           columnsGroup.setVisibility(View.GONE);
           layout.findViewById(R.id.columns_header).setVisibility(View.GONE);
        } else {
            columnsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.two_columns:
                            columns = 2;
                            break;
                        case R.id.three_columns:
                            columns = 3;
                            break;
                        case R.id.four_columns:
                            columns = 4;
                            break;
                    }
                }
            });
        }

        builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface di, int which) {
                // Builds the order from the three fields. For example, date with descending and
                // groupByDate gives GroupDateDescending, date with ascending and no grouping gives
                // DateAscending, and size with ascending gives SizeAscending. groupByDate is
                // consulted only in the date branch.
                PhotoSorter.SortOrder sortOrder;
                if(dateSelected) {
                    if(descending) {
                        if(groupByDate) {
                            sortOrder = PhotoSorter.SortOrder.GroupDateDescending;
                        } else {
                            sortOrder = PhotoSorter.SortOrder.DateDescending;
                        }
                    } else {
                        if(groupByDate) {
                            sortOrder = PhotoSorter.SortOrder.GroupDateAscending;
                        } else {
                            sortOrder = PhotoSorter.SortOrder.DateAscending;
                        }
                    }
                } else if(sizeSelected) {
                    if(descending) {
                        sortOrder = PhotoSorter.SortOrder.SizeDescending;
                    } else {
                        sortOrder = PhotoSorter.SortOrder.SizeAscending;
                    }
                } else if(alphaSelected) {
                    if(descending) {
                        sortOrder = PhotoSorter.SortOrder.AlphabeticalDesc;
                    } else {
                        sortOrder = PhotoSorter.SortOrder.AlphabeticalAsc;
                    }
                } else {
                    // This is reached when no sort field was set, for example when savedSort
                    // matched none of the eight orders applySavedSelection handles and the user
                    // never touched the sort group.
                    sortOrder = PhotoSorter.SortOrder.DateDescending;
                }

                // Each list mode writes its own columns and order pair. A listMode other than
                // these three writes nothing, but the event below is still posted.
                if(listMode != null) {
                    if(listMode == AlbumListMode.TAGS) {
                        AppPrefs.setTagListColumns(columns);
                        AppPrefs.setTagListGroup(sortOrder);
                    } else if(listMode == AlbumListMode.ALBUMS) {
                        AppPrefs.setAlbumListColumns(columns);
                        AppPrefs.setAlbumListGroup(sortOrder);
                    } else if(listMode == AlbumListMode.NESTED) {
                        AppPrefs.setNestedListColumns(columns);
                        AppPrefs.setNestedListGroup(sortOrder);
                    }
                } else {
                    // With saveSettings true and album null, nothing is written. The album sort is
                    // stored as the enum ordinal, so the saved value depends on the declaration
                    // order of SortOrder.
                    if(saveSettings) {
                        if(album != null) {
                            AppPrefs.setAlbumSort(album, sortOrder.ordinal());
                            AppPrefs.setAlbumColumns(album, columns);
                        }
                    } else {
                        AppPrefs.setDefaultAlbumColumns(columns);
                        AppPrefs.setAlbumGroup(sortOrder);
                    }
                }

                // Posted on every Apply whatever was written, carrying the current columns. That
                // value is 0 when the column controls were hidden.
                EventBus.getDefault().post(new AppEvent.SortLayoutChanged(columns));
            }
        });
        // A null listener lets Cancel just dismiss the dialog, so no preference is written and no
        // event is posted.
        builder.setNegativeButton("Cancel", null);

        final AlertDialog alert = builder.create();

        // getWindow() can return null. The NPE is logged and the dialog is still shown without the
        // custom animation.
        try {
            alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch(NullPointerException e) {
            AppLog.errorWithCause("sortandlayoutdialog", e, "NPE");
        }

        // Styling runs in onShow because the alert's buttons only exist once the dialog has been
        // shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                PureUtils.styleAlertButtons(activity, alert);
            }
        });

        alert.show();

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Dims the group to 25% alpha and turns off clicks on its two buttons without clearing their
     * checked state. For example, after switching from date to size, group_by_date stays checked
     * and groupByDate stays true.
     */
    private void setGroupByEnabled(boolean groupByEnabled) {
        if(groupByEnabled) {
            groupByGroup.setAlpha(1f);
            groupByHeader.setAlpha(1f);
            groupByNoneButton.setClickable(true);
            groupByDateButton.setClickable(true);
        } else {
            groupByGroup.setAlpha(.25f);
            groupByHeader.setAlpha(.25f);
            groupByNoneButton.setClickable(false);
            groupByDateButton.setClickable(false);
        }
    }

    /**
     * The columns parameter shadows the field. A value other than 2, 3 or 4, such as 0, checks no
     * column button. Each of the eight recognised orders sets all five fields and checks one
     * button in each of the sort, order and group groups. An unrecognised order leaves the fields
     * as they were and checks nothing, so Apply later falls back to DateDescending unless the user
     * picks a sort.
     */
    private void applySavedSelection(PhotoSorter.SortOrder sortOrder, int columns, View layout) {
        if(columns == 2) {
            RadioButton twoColumns = (RadioButton)layout.findViewById(R.id.two_columns);
            twoColumns.setChecked(true);
        } else if (columns == 3) {
            RadioButton threeColumns = (RadioButton)layout.findViewById(R.id.three_columns);
            threeColumns.setChecked(true);
        } else if(columns == 4) {
            RadioButton fourColumns = (RadioButton)layout.findViewById(R.id.four_columns);
            fourColumns.setChecked(true);
        }

        // The date branches do not call setGroupByEnabled, so the group-by controls keep whatever
        // state the layout gives them.
        if(sortOrder == PhotoSorter.SortOrder.DateDescending) {
            dateSelected = true;
            sizeSelected = false;
            alphaSelected = false;
            descending = true;
            groupByDate = false;
            RadioButton dateButton = (RadioButton)layout.findViewById(R.id.sort_by_date);
            dateButton.setChecked(true);
            RadioButton descendingButton = (RadioButton)layout.findViewById(R.id.order_descending);
            descendingButton.setChecked(true);
            RadioButton groupByNone = (RadioButton)layout.findViewById(R.id.group_by_none);
            groupByNone.setChecked(true);
        } else if (sortOrder == PhotoSorter.SortOrder.DateAscending) {
            dateSelected = true;
            sizeSelected = false;
            alphaSelected = false;
            descending = false;
            groupByDate = false;
            RadioButton dateButton = (RadioButton)layout.findViewById(R.id.sort_by_date);
            dateButton.setChecked(true);
            RadioButton ascendingButton = (RadioButton)layout.findViewById(R.id.order_ascending);
            ascendingButton.setChecked(true);
            RadioButton groupByNone = (RadioButton)layout.findViewById(R.id.group_by_none);
            groupByNone.setChecked(true);

        } else if (sortOrder == PhotoSorter.SortOrder.SizeAscending) {
            dateSelected = false;
            sizeSelected = true;
            alphaSelected = false;
            descending = false;
            groupByDate = false;
            RadioButton sizeButton = (RadioButton)layout.findViewById(R.id.sort_by_size);
            sizeButton.setChecked(true);
            RadioButton ascendingButton = (RadioButton)layout.findViewById(R.id.order_ascending);
            ascendingButton.setChecked(true);
            RadioButton groupByNone = (RadioButton)layout.findViewById(R.id.group_by_none);
            groupByNone.setChecked(true);
            // Size sorting cannot be grouped, so the group controls are dimmed even though
            // group_by_none is checked.
            setGroupByEnabled(false);
        } else if (sortOrder == PhotoSorter.SortOrder.SizeDescending) {
            dateSelected = false;
            sizeSelected = true;
            alphaSelected = false;
            descending = true;
            groupByDate = false;
            RadioButton sizeButton = (RadioButton)layout.findViewById(R.id.sort_by_size);
            sizeButton.setChecked(true);
            RadioButton descendingButton = (RadioButton)layout.findViewById(R.id.order_descending);
            descendingButton.setChecked(true);
            RadioButton groupByNone = (RadioButton)layout.findViewById(R.id.group_by_none);
            groupByNone.setChecked(true);
            setGroupByEnabled(false);
        } else if (sortOrder == PhotoSorter.SortOrder.AlphabeticalDesc) {
            dateSelected = false;
            sizeSelected = false;
            alphaSelected = true;
            descending = true;
            groupByDate = false;
            RadioButton alphaButton = (RadioButton)layout.findViewById(R.id.sort_by_alpha);
            alphaButton.setChecked(true);
            RadioButton descendingButton = (RadioButton)layout.findViewById(R.id.order_descending);
            descendingButton.setChecked(true);
            RadioButton groupByNone = (RadioButton)layout.findViewById(R.id.group_by_none);
            groupByNone.setChecked(true);
            // Name sorting cannot be grouped either, so the group controls are dimmed here too.
            setGroupByEnabled(false);
        } else if (sortOrder == PhotoSorter.SortOrder.AlphabeticalAsc) {
            dateSelected = false;
            sizeSelected = false;
            alphaSelected = true;
            descending = false;
            groupByDate = false;
            RadioButton alphaButton = (RadioButton)layout.findViewById(R.id.sort_by_alpha);
            alphaButton.setChecked(true);
            RadioButton ascendingButton = (RadioButton)layout.findViewById(R.id.order_ascending);
            ascendingButton.setChecked(true);
            RadioButton groupByNone = (RadioButton)layout.findViewById(R.id.group_by_none);
            groupByNone.setChecked(true);
            setGroupByEnabled(false);
        } else if (sortOrder == PhotoSorter.SortOrder.GroupDateDescending) {
            dateSelected = true;
            sizeSelected = false;
            alphaSelected = false;
            descending = true;
            // This assigns the boolean field, because the local RadioButton named groupByDate is
            // declared only below it. Moving this line after that declaration would fail to
            // compile, since it would then refer to the RadioButton.
            groupByDate = true;
            RadioButton dateButton = (RadioButton)layout.findViewById(R.id.sort_by_date);
            dateButton.setChecked(true);
            RadioButton descendingButton = (RadioButton)layout.findViewById(R.id.order_descending);
            descendingButton.setChecked(true);
            RadioButton groupByDate = (RadioButton)layout.findViewById(R.id.group_by_date);
            groupByDate.setChecked(true);
        } else if (sortOrder == PhotoSorter.SortOrder.GroupDateAscending) {
            dateSelected = true;
            sizeSelected = false;
            alphaSelected = false;
            descending = false;
            // This is the same field assignment as in the descending branch, again made before the
            // local RadioButton of the same name hides the field for the rest of the block.
            groupByDate = true;
            RadioButton dateButton = (RadioButton)layout.findViewById(R.id.sort_by_date);
            dateButton.setChecked(true);
            RadioButton ascendingButton = (RadioButton)layout.findViewById(R.id.order_ascending);
            ascendingButton.setChecked(true);
            RadioButton groupByDate = (RadioButton)layout.findViewById(R.id.group_by_date);
            groupByDate.setChecked(true);
        }
    }
}
