/*
 * Swing dialog that creates a new S-group from the editor's selection, or changes the type and
 * settings of an existing one. The sketch panel drives it through string commands sent to
 * callback. "setSketchPanel" must come first, then optionally "mode" or "groupType", then "show"
 * or "edit", either of which builds and shows the dialog. A fixed table of group types links each
 * combo entry to an editor code, a remembered subscript, a hint and an Sgroup type and subtype.
 * Choosing an entry reconfigures the subscript field, the superscript, bracket and charge-location
 * controls, and rechecks the OK button. Confirming either encodes the controls into an expression
 * for MolEditor.edit or passes them to MolEditor.replaceGroup; cancelling restores the snapshot
 * taken when the dialog was built.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ListWithDisabledItemsRenderer;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * One instance is reused across many dialogs: the type table and the per-type remembered
 * subscripts live longer than any single JDialog built by buildDialog.
 */
public class GroupCreationDialog implements CallbackIface, ActionListener, Serializable {

    private static final long serialVersionUID = -7475545034021600140L;

    private static final ResourceBundle resourceBundle;
    private static final Pattern numberListPattern;
    private static final Pattern labelPattern;
    /**
     * Combo index and table index are the same, because buildDialog builds the combo labels from
     * this array in order.
     */
    private GroupType[] groupTypes;
    private SketchPanel sketchPanel;
    private JDialog dialog;
    private JButton okButton;
    private JButton cancelButton;
    private JComboBox groupTypeComboBox;
    private JComboBox superscriptComboBox;
    private JLabel repeatPatternLabel;
    private JComboBox bracketComboBox;
    private JLabel bracketTypeLabel;
    private JLabel chargeLocationLabel;
    private JLabel descriptionLabel;
    private JTextField subscriptField;
    private JButton helpButton;
    /**
     * Index into groupTypes, not a type code; the constructor starts it at 17, the superatom
     * entry.
     */
    private int groupTypeIndex;
    /**
     * Snapshot taken in buildDialog that restoreInitialState uses to undo a type change on cancel.
     */
    private int initialGroupTypeIndex;
    /**
     * Mapped by position to the items of superscriptComboBox: connectivityCode and
     * selectConnectivity both translate through the selected combo index.
     */
    private String[] connectivityCodes;
    private JRadioButton firstChargeLocationButton;
    private JRadioButton secondChargeLocationButton;
    /**
     * Non-null means the dialog edits this group: the OK path replaces it, the R-group entry
     * cannot be confirmed, and the superscript check uses its own graph.
     */
    private Sgroup editedSgroup;
    private JLabel groupTypeLabel;
    private final int EDIT_MODE = 0;
    private final int SELECTION_MODE = 1;
    private final int CREATE_MODE = 2;
    /**
     * Starts in EDIT_MODE, and "show" does not reset it, so creation behaviour depends on a prior
     * "mode" command.
     */
    private int mode = EDIT_MODE;
    /**
     * Held in a field so that writeObject can detach and reattach the very same listener instance.
     */
    private EscapeHandler escapeHandler = new EscapeHandler();

    /**
     * Attached only to the subscript field: Escape cancels like the Cancel button, and every other
     * released key rechecks OK because the text may have changed.
     */
    private class EscapeHandler extends KeyAdapter implements Serializable {

        public void keyReleased(KeyEvent ke) {
            if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                restoreInitialState();
                sketchPanel.closeGroupCreationDialog(dialog);
            } else {
                updateOkEnabled();
            }
        }
    } 

    static {
        // If the bundle is missing, the error is printed and the static field is left null instead
        // of failing class loading.
        ResourceBundle rs = null;
        try {
            rs = MolPanel.getResourceBundle(GroupCreationDialog.class.getName());
        } catch (MissingResourceException mre) {
            System.err.println("GroupCreationDialog.properties not found");
        }
        resourceBundle = rs;
        // Accepts comma-separated numbers and ranges with optional spaces; "1-3, 5" matches, with
        // "1-3, " taken by the repeated group and "5" by the required tail, while "" fails because
        // the tail needs at least one digit.
        numberListPattern = Pattern.compile(
                "(([0-9][0-9]*){0,1}\\s*-{0,1}\\s*"
                + "([0-9][0-9]*){0,1}\\s*,{0,1}\\s*)*"
                + "(([0-9][0-9]*)\\s*-{0,1}\\s*"
                + "([0-9][0-9]*){0,1})\\s*");
        // The first character must be non-blank and come from the listed set; later characters may
        // also be spaces or newlines, so "Ph" matches but " Ph" and the empty string do not.
        labelPattern = Pattern.compile(
                "[a-zA-Z0-9\\\\\\-+*/=.!?|~@#$%^_&()\\[\\]{}<>,;:`'][a-zA-Z0-9\\\\ \\-+*/=.!?|~@#$%^_&()\\[\\]{}<>,;:`'\\n]*");
    }

    /**
     * Arguments per entry are label, editor code, starting subscript, hint, initial subscript
     * (null until buildDialog snapshots it), Sgroup type and Sgroup subtype.
     */
    public GroupCreationDialog() {
        groupTypes = new GroupType[19];

        groupTypeIndex = 17;

        // Pairs of head-to-tail, head-to-head and either-unknown, with n or f suffixes as
        // selectConnectivity builds them from connectivity and flipped state.
        connectivityCodes = new String[]{"htn", "htf", "hhn", "hhf", "eun"};

        groupTypes[0] = new GroupType(resourceBundle.getString("anypolymerGroup"),
                20, "", "", null, 11, 0);

        groupTypes[1] = new GroupType(resourceBundle.getString("componentGroup"),
                15, "none", resourceBundle.getString("orderNumber"), null, 13, 0);

        groupTypes[2] = new GroupType(resourceBundle.getString("copolymerGroup"),
                21, "", "", null, 5, 0);

        // The copolymer entries share Sgroup type 5 and differ only by subtype: 0 plain, 1
        // alternating, 2 random, 3 block.
        groupTypes[3] = new GroupType(resourceBundle.getString("alternatingCopolymerGroup"),
                22, "", "", null, 5, 1);

        groupTypes[4] = new GroupType(resourceBundle.getString("blockCopolymerGroup"),
                23, "", "", null, 5,
                3);

        groupTypes[5] = new GroupType(resourceBundle.getString("randomCopolymerGroup"),
                24, "", "", null, 5, 2);

        groupTypes[6] = new GroupType(resourceBundle.getString("crosslinkGroup"),
                25, "", "", null, 6, 0);

        groupTypes[7] = new GroupType(resourceBundle.getString("genericGroup"),
                26, "", "", null, 12, 0);

        groupTypes[8] = new GroupType(resourceBundle.getString("graftGroup"),
                27, "", "", null, 15, 0);

        groupTypes[9] = new GroupType(resourceBundle.getString("merGroup"),
                28, "", "", null, 4, 0);

        groupTypes[10] = new GroupType(resourceBundle.getString("modificationGroup"),
                29, "", "", null, 7, 0);

        groupTypes[11] = new GroupType(resourceBundle.getString("monomerGroup"),
                30, "", "", null, 3, 0);

        groupTypes[12] = new GroupType(resourceBundle.getString("multipleGroup"),
                11, "3", resourceBundle.getString("mulSgroupRepeatCount"), null,
                1, 0);

        groupTypes[13] = new GroupType(resourceBundle.getString("orderedMixtureGroup"),
                17, "", "", null, 9, 0);

        // Range and SRU entries share Sgroup type 2; findSgroupTypeIndex tells them apart by the
        // subscript.
        groupTypes[14] = new GroupType(resourceBundle.getString("rangeGroup"),
                19, "3", resourceBundle.getString("rsruLabel"), null,
                2, 0);

        // Sgroup type -1 marks the R-group entry, which buildDialog disables in edit mode and
        // which no existing group's type is meant to select.
        groupTypes[15] = new GroupType(resourceBundle.getString(RGROUP_GROUP),
                14, "R1", resourceBundle.getString("rgroupNumber"), null, 
                -1, -1);

        groupTypes[16] = new GroupType(resourceBundle.getString("sruGroup"),
                18, "n", resourceBundle.getString("sruLabel"), null,
                2, 0);

        groupTypes[17] = new GroupType(resourceBundle.getString("superatomGroup"),
                10, "noname", resourceBundle.getString("supSgroupName"),
                null, 0, 0);

        groupTypes[18] = new GroupType(resourceBundle.getString("unorderedMixtureGroup"),
                16, "", "", null,
                8, 0);
    }

    /**
     * Always returns null; unknown commands are ignored. "groupType" acts only for code 19, whose
     * lookup gives index 14, the range entry; every other code leaves the selection as it is.
     */
    public Object callback(String cmd, Object attachment) {
        if (cmd.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) attachment;
        } else if (cmd.equals("show")) {
            // Does not clear editedSgroup or mode, so these carry over from earlier commands and
            // confirmations.
            buildDialog();
        } else if (cmd.equals("edit")) {
            editedSgroup = (Sgroup) attachment;
            mode = EDIT_MODE;
            buildDialog();
        } else if (cmd.equals("mode")) {
            String modeStr = (String) attachment;
            if (modeStr.equals("selection")) {
                mode = SELECTION_MODE;
            } else if (modeStr.equals("create")) {
                mode = CREATE_MODE;
            }
        } else if (cmd.equals("groupType")) {
            int ltype = ((Integer) attachment).intValue();
            if (ltype == 19) {
                groupTypeIndex = findGroupTypeIndex(ltype);
            }
        }
        return null;
    }

    /**
     * The dialog is modal and owned by whichever top-level window holds the sketch panel; the
     * title reflects only the mode.
     */
    private JDialog createDialog() {
        JDialog jdialog;
        if (sketchPanel.isParentWindowDialog()) {
            jdialog = new JDialog(sketchPanel.getParentDialog(), true);
        } else {
            jdialog = new JDialog(sketchPanel.getParentFrame(), true);
        }
        if (mode == EDIT_MODE) {
            jdialog.setTitle("Edit Group");
        } else {
            jdialog.setTitle("Create Group");
        }
        jdialog.setResizable(false);
        return jdialog;
    }

    /**
     * Checks the selection, snapshots state, lays out a grid of rows, decides which group types
     * are selectable, applies the current type, fills the controls from an edited group if there
     * is one, and finally shows the window.
     */
    private void buildDialog() {
        MolEditor medit = sketchPanel.getEditor();
        // Only new groups need a valid selection; on failure the warning is shown, the state is
        // restored, which also unselects, and no dialog is built.
        if (mode != EDIT_MODE && 
                !SgroupValidate.isCorrectGroupSelection(medit)) {
            JOptionPane.showMessageDialog(sketchPanel,
                "Selection for group creation is incorrect. Please, repeat your selection.",
                "Warning",
                JOptionPane.WARNING_MESSAGE);
            restoreInitialState();
            return;
        }
        dialog = createDialog();

        // Snapshot of the selected type and every remembered subscript, so that cancel, Escape or
        // closing the window can roll back changes made while this dialog is open.
        initialGroupTypeIndex = groupTypeIndex;
        for (int i = groupTypes.length - 1; i >= 0; i--) {
            groupTypes[i].initialSubscript = groupTypes[i].defaultSubscript;
        }

        Container cont = dialog.getContentPane();
        cont.removeAll();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        cont.setLayout(gbl);

        FontMetrics fontMetrics = sketchPanel.getFontMetrics(sketchPanel.getFont());

        int y = 0;
        c.gridx = 0;
        c.gridy = y;
        c.weightx = 1;
        c.insets = new Insets(5, 5, 0, 5);
        c.fill = GridBagConstraints.BOTH;
        groupTypeLabel = new JLabel(resourceBundle.getString("groupTypeLabel"),
                SwingConstants.LEFT);
        gbl.setConstraints(cont.add(groupTypeLabel), c);

        c.gridx++;

        c.insets = new Insets(5, 5, 0, 5);

        String[] types = new String[groupTypes.length];
        for (int i = types.length - 1; i >= 0; i--) {
            types[i] = groupTypes[i].label;
        }
        groupTypeComboBox = new JComboBox(types);
        groupTypeComboBox.addActionListener(this);
        gbl.setConstraints(cont.add(groupTypeComboBox), c);

        y++;
        c.gridy = y;
        // Pads the description and later cells by the width of two characters in the panel font.
        c.ipadx = fontMetrics.stringWidth("aa");
        descriptionLabel = new JLabel("", SwingConstants.LEFT);
        c.gridx = 0;
        gbl.setConstraints(cont.add(descriptionLabel), c);

        //subscriptfield
        subscriptField = new JTextField();
        subscriptField.addActionListener(this);
        subscriptField.addKeyListener(escapeHandler);
        subscriptField.selectAll();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 1;
        gbl.setConstraints(cont.add(subscriptField), c);

        //helpButton
        helpButton = new JButton("Help");
        helpButton.addActionListener(this);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 2;
        gbl.setConstraints(cont.add(helpButton), c);

        //polymerType label
        y++;
        c.gridy = y;
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        repeatPatternLabel = new JLabel(
                resourceBundle.getString("repeatPattern"),
                SwingConstants.LEFT);
        gbl.setConstraints(cont.add(repeatPatternLabel), c);

        //polymerType combobox
        c.gridx++;
        c.insets = new Insets(5, 5, 0, 5);
        String[] polymerTypes = MStringTokenizer.convertToArray(
                resourceBundle.getString("superscriptTypes"));
        superscriptComboBox = new JComboBox(polymerTypes);
        superscriptComboBox.addActionListener(this);
        //temporarily convert disabledGroupTypes to label form to be able to
        //compare them
        List disabledGroupLabels = new ArrayList();
        List disabledGroupTypes = sketchPanel.getDisabledGroupTypes();
        Iterator dgtitr = disabledGroupTypes.iterator();
        while (dgtitr.hasNext()) {
            String key = (String) dgtitr.next();
            try {
                String keylabel = resourceBundle.getString(key);
                disabledGroupLabels.add(keylabel);
            } catch (MissingResourceException e) {
                //forget it
                }
        }
        //just disable according to selection, if sketchPanel does not
        //decrees otherwise
        ListWithDisabledItemsRenderer disabledItemsRenderer =
                new ListWithDisabledItemsRenderer(types.length);
        // With validation on, availability depends on the editor state; without it, only the
        // panel's list disables entries.
        if (sketchPanel.getUserSettings().isvalidateSgroupsAtCreation()) {
            if (mode == EDIT_MODE) {
                for (int i = 0; i < groupTypes.length; i++) {
                    // The R-group entry can never be chosen when editing.
                    if (groupTypes[i].sgroupType == -1) {
                        disabledItemsRenderer.setEnabled(i, false);
                    } else {
                        disabledItemsRenderer.setEnabled(i,
                            SgroupValidate.isAllowedSgroupTypeToChangeTo(medit,
                                groupTypes[i].code, editedSgroup) &&
                                !disabledGroupLabels.contains(groupTypes[i].label));
                    }
                }
            } else {
                // When creating, the first enabled entry becomes the fallback: if superatom (17)
                // is not allowed and entries 0 and 1 are not either but copolymer (2) is, the
                // selection moves to 2.
                boolean selectedTypeStaysEnabled = true;
                int suggestedNewSGType = -1;
                for (int i = 0; i < groupTypes.length; i++) {
                    // The R-group entry skips the editor check and is enabled unless the panel
                    // disables it, and it can be the fallback too.
                    if (groupTypes[i].sgroupType == -1 && !disabledGroupLabels.contains(groupTypes[i].label)) {
                        disabledItemsRenderer.setEnabled(i, true);
                        if (suggestedNewSGType < 0) {
                            suggestedNewSGType = i;
                        }
                        continue;
                    }

                    boolean allowed = SgroupValidate.isAllowedSgroupTypeToCreate(
                        medit, groupTypes[i].code) &&
                        !disabledGroupLabels.contains(groupTypes[i].label);
                    disabledItemsRenderer.setEnabled(i, allowed);
                    if (allowed && suggestedNewSGType < 0) {
                        suggestedNewSGType = i;
                    }
                    if (i == groupTypeIndex && !allowed) {
                        selectedTypeStaysEnabled = false;
                    }
                }
                if (!selectedTypeStaysEnabled) {
                    groupTypeIndex = suggestedNewSGType;
                }
            }
        } else {
            //only disabled according to array
            for (int i = 0; i < groupTypes.length; i++) {
                if (disabledGroupLabels.contains(groupTypes[i].label)) {
                    disabledItemsRenderer.setEnabled(i, false);
                }
            }
        }

        // The renderer only draws entries as disabled; actionPerformed is what reverts a pick of a
        // disabled entry.
        groupTypeComboBox.setRenderer(disabledItemsRenderer);
        gbl.setConstraints(cont.add(superscriptComboBox), c);

        y++;
        c.gridy = y;
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        bracketTypeLabel = new JLabel(resourceBundle.getString("bracketTypeLabel"),
                SwingConstants.LEFT);
        gbl.setConstraints(cont.add(bracketTypeLabel), c);

        //bracketType combobox
        c.gridx++;
        c.insets = new Insets(5, 5, 0, 5);
        String[] bracketTypes = MStringTokenizer.convertToArray(
                resourceBundle.getString("bracketTypes"));
        bracketComboBox = new JComboBox(bracketTypes);
        bracketComboBox.addActionListener(this);
        gbl.setConstraints(cont.add(bracketComboBox), c);

        //chargeLocation label

        y++;
        c.gridy = y;
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        chargeLocationLabel = new JLabel(
                resourceBundle.getString("chargeLocation"),
                SwingConstants.LEFT);
        gbl.setConstraints(cont.add(chargeLocationLabel), c);
        //chargeLocation radio buttons
        c.gridx++;
        c.insets = new Insets(5, 5, 0, 5);

        String firstLocationLabel;
        String secondLocationLabel;
        String[] chargLocTypes = MStringTokenizer.convertToArray(
                resourceBundle.getString("chargeLocationTypes"));
        // The bundle string must yield at least two tokens, one for each radio button.
        firstLocationLabel = chargLocTypes[0];
        secondLocationLabel = chargLocTypes[1];

        firstChargeLocationButton = new JRadioButton(firstLocationLabel);
        firstChargeLocationButton.setActionCommand(firstLocationLabel);
        firstChargeLocationButton.setToolTipText(resourceBundle.getString(
                "chargToolTipText"));

        secondChargeLocationButton = new JRadioButton(secondLocationLabel);
        secondChargeLocationButton.setActionCommand(secondLocationLabel);
        secondChargeLocationButton.setToolTipText(resourceBundle.getString(
                "chargToolTipText"));

        // Makes the two charge-location buttons mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(firstChargeLocationButton);
        group.add(secondChargeLocationButton);
        firstChargeLocationButton.addActionListener(this);
        secondChargeLocationButton.addActionListener(this);

        gbl.setConstraints(cont.add(firstChargeLocationButton), c);
        y++;
        c.gridy = y;
        gbl.setConstraints(cont.add(secondChargeLocationButton), c);

        y++;
        c.gridy = y;
        c.gridx = 0;
        // The OK/Cancel panel spans the label and field columns.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        JPanel ok_cancel = new JPanel();
        gbl.setConstraints(cont.add(ok_cancel), c);
        ok_cancel.add(okButton = new JButton("OK"));
        okButton.setMnemonic('O');
        okButton.addActionListener(this);
        ok_cancel.add(cancelButton = new JButton("Cancel"));
        cancelButton.setMnemonic('C');
        cancelButton.addActionListener(this);

        // Closing the window counts as cancel.
        dialog.addWindowListener(new WindowAdapter() {

            @Override
            public synchronized void windowClosing(WindowEvent e) {
                restoreInitialState();
                sketchPanel.closeGroupCreationDialog(dialog);
            }
        });

        // Called with index already equal to groupTypeIndex, so no subscript is saved and the
        // action event from the combo is ignored; packing here sizes the dialog before it is
        // positioned relative to the panel.
        selectGroupType(groupTypeIndex);

        dialog.setLocationRelativeTo(sketchPanel);

        if (editedSgroup != null) {
            // groupTypeIndex is set before the combo so that the resulting action event sees equal
            // indices and does not call selectGroupType; the controls are therefore filled in
            // explicitly below.
            groupTypeIndex = findSgroupTypeIndex(editedSgroup);
            groupTypeComboBox.setSelectedIndex(groupTypeIndex);

            if (SgroupValidate.canHavePolymerSuperScript(
                    editedSgroup.getSgroupGraph(), editedSgroup.getType())) {
                superscriptComboBox.setEnabled(true);
                // The cast requires the edited group to be a RepeatingUnitSgroup whenever the
                // superscript check passes.
                RepeatingUnitSgroup rusg = (RepeatingUnitSgroup) editedSgroup;
                selectConnectivity(rusg);
            } else {
                superscriptComboBox.setEnabled(false);
            }

            // Defaults to 1 when there are no brackets; with several, the last bracket's type
            // wins. Type 1 maps to combo index 0, the same mapping the OK paths reverse.
            int lbType = 1;
            if (editedSgroup.getBracketCount() != 0) {
                ArrayList brackets = editedSgroup.getBrackets();
                for (int i = 0; i < brackets.size(); i++) {
                    MBracket b = (MBracket) brackets.get(i);
                    lbType = b.getType();
                }
            }
            bracketComboBox.setSelectedIndex(lbType == 1 ? 0 : 1);

            subscriptField.setEditable(SgroupValidate.canHaveSubScript(
                    editedSgroup.getType()));
            subscriptField.setEnabled(SgroupValidate.canHaveSubScript(
                    editedSgroup.getType()));
            if (SgroupValidate.canHaveSubScript(editedSgroup.getType())) {
                subscriptField.setText(formatSubscript(editedSgroup));
            } else {
                subscriptField.setText("");
            }

            // Help is offered only for Sgroup type 0, the type of the superatom entry.
            helpButton.setEnabled(editedSgroup.getType() == 0);

            firstChargeLocationButton.setEnabled(hasChargeLocation(
                    groupTypes[groupTypeIndex].code));
            secondChargeLocationButton.setEnabled(hasChargeLocation(
                    groupTypes[groupTypeIndex].code));
            // A charge location other than 1 or 2 leaves both buttons unselected, which the OK
            // path then treats as 2.
            if (editedSgroup.getChargeLocation() == 1) {
                firstChargeLocationButton.setSelected(true);
            } else if (editedSgroup.getChargeLocation() == 2) {
                secondChargeLocationButton.setSelected(true);
            }
        } else {
            // New groups start with the first charge location chosen.
            firstChargeLocationButton.setSelected(true);
        }

        sketchPanel.showWindow(dialog);
    }

    /**
     * For an ordered component, the stored subscript is shown without its first character; another
     * component shows "none", which isValidOrderNumber and createGroup both accept as no order
     * number.
     */
    private String formatSubscript(Sgroup sgroup) {
        if (sgroup.isOrderedComponentSgroup()) {
            return sgroup.getSubscript().substring(1);
        } else if (sgroup.getType() == 13) {
            return "none";
        } else {
            return sgroup.getSubscript();
        }
    }

    /**
     * Linear search by editor code; returns -1 when no entry has that code.
     */
    private int findGroupTypeIndex(int gtype) {
        for (int i = 0; i < groupTypes.length; i++) {
            if (groupTypes[i].code == gtype) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches Sgroup type, then subtype for every type except 2. For type 2, a subscript accepted
     * by isAcceptableSru picks code 18 (SRU, index 16) and any other picks code 19 (range, index
     * 14). With no match, the loop ends at groupTypes.length. Example: type 5, subtype 3 gives
     * index 4, block copolymer.
     */
    private int findSgroupTypeIndex(Sgroup sgroup) {
        int i = 0;
        for (; i < groupTypes.length; i++) {
            if (groupTypes[i].sgroupType == sgroup.getType() &&
                    (!(sgroup.getType() == 2) ||
                    (sgroup.getType() == 2 &&
                    (!RepeatingUnitSgroup.isAcceptableSru(sgroup.getSubscript()) ||
                    groupTypes[i].code == 18) &&
                    (RepeatingUnitSgroup.isAcceptableSru(sgroup.getSubscript()) ||
                    groupTypes[i].code == 19))) &&
                    (sgroup.getType() == 2 ||
                    groupTypes[i].sgroupSubType == sgroup.getSubType())) {
                break;
            }
        }
        return i;
    }

    /**
     * Events from the superscript and bracket combos and the charge-location buttons match no
     * branch; their state is read only when the group is confirmed.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == cancelButton) {
            restoreInitialState();
            sketchPanel.closeGroupCreationDialog(dialog);
        } else if (source == groupTypeComboBox) {
            int index = groupTypeComboBox.getSelectedIndex();
            // Picking a greyed entry snaps the combo back to the current type; picking the current
            // type again does nothing.
            if (!((ListWithDisabledItemsRenderer) groupTypeComboBox.getRenderer()).isEnabled(index)) {
                groupTypeComboBox.setSelectedIndex(groupTypeIndex);
            } else if (index != groupTypeIndex) {
                selectGroupType(index);
            }
        } else if (source == okButton) {
            confirmGroup();
        } else if (source == subscriptField) {
            // Enter in the subscript field acts like OK, and confirmGroup ignores it while OK is
            // disabled.
            confirmGroup();
        } else if (source == helpButton) {
            JOptionPane.showMessageDialog(sketchPanel,
                    resourceBundle.getString("subscriptHelp"),
                    resourceBundle.getString("helpTitle"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Validates the subscript text according to the current type's editor code. For example,
     * multiple "3" enables OK and "0" disables it, range "1-3,5" enables it, component "" or
     * "none" enables it, and an R-group number is accepted only for a new group.
     */
    private void updateOkEnabled() {
        String subscriptText;
        boolean enabled = false;
        subscriptText = getSubscriptText();

        int gType = groupTypes[groupTypeIndex].code;

        if (gType == 10) {
            //superatom
            enabled = isValidSuperatomName(subscriptText);
        } else if (gType == 11) {
            //multiple
            enabled = isValidRepeatCount(subscriptText);
        } else if (gType == 14) {
            //rgroup
            enabled = isValidRgroupNumber(subscriptText) &&
                    editedSgroup == null;
        } else if (gType == 15) {
            //component
            enabled = isValidOrderNumber(subscriptText);
        } else if (gType == 16 || gType == 17 ||
                gType == 20 || gType == 21 || gType == 23 || gType == 24 ||
                gType == 22 || gType == 25 || gType == 26 || gType == 27 ||
                gType == 28 || gType == 29 || gType == 30) {
            //simple groups
            enabled = true;
        } else if (gType == 18) {
            //sru
            enabled = RepeatingUnitSgroup.isAcceptableSru(subscriptText);
        } else if (gType == 19) {
            //range
            enabled = isValidNumberList(subscriptText);
        }
        okButton.setEnabled(enabled);
    }

    /**
     * Restores the subscript remembered for that type, which selectGroupType saved when the user
     * last left it.
     */
    private void applyGroupTypeDefaults(int index) {
        descriptionLabel.setText(groupTypes[index].hint);
        subscriptField.setText(groupTypes[index].defaultSubscript);
        subscriptField.setEditable(true);
        subscriptField.setEnabled(true);
    }

    /**
     * The help button is disabled along with the field, since its text explains subscripts.
     */
    private void disableSubscriptField() {
        subscriptField.setEditable(false);
        subscriptField.setEnabled(false);
        helpButton.setEnabled(false);
    }

    /**
     * Polymer-like codes whose expression carries a connectivity code followed by the subscript.
     */
    private boolean hasTextSubscript(int gType) {
        return gType == 20 ||
                gType == 18 ||
                gType == 21 ||
                gType == 22 ||
                gType == 23 ||
                gType == 24 ||
                gType == 25 ||
                gType == 27 ||
                gType == 29 ||
                gType == 19;
    }

    /**
     * Component, generic, mer and monomer codes; only these enable the charge-location buttons and
     * add a charge code to the expression.
     */
    private boolean hasChargeLocation(int gType) {
        return gType == 15 ||
                gType == 26 ||
                gType == 28 ||
                gType == 30;
    }

    private void selectGroupType(int index) {
        int code = groupTypes[index].code;

        groupTypeComboBox.setSelectedIndex(index);

        if (index != groupTypeIndex) {
            // The outgoing type keeps the text typed for it before the field is overwritten, so
            // switching back shows it again until a cancel restores the snapshot.
            groupTypes[groupTypeIndex].defaultSubscript = getSubscriptText();
            groupTypeIndex = index;
        }

        // Only these types take a subscript; the rest grey out the field and help button, and
        // their stale text is dropped by createGroup or ignored.
        if (code == 10 || //superatom
                code == 11 || //multiple
                code == 14 || //rgroup
                code == 15 || //component
                code == 18 || //sru
                code == 19 //rsru
                ) {
            applyGroupTypeDefaults(index);
        } else {
            disableSubscriptField();
        }

        helpButton.setEnabled(code == 10);

        SelectionMolecule smole;
        // The superscript decision uses the whole selection graph for a new group, or the edited
        // group's own graph.
        if (editedSgroup == null) {
            smole = sketchPanel.getEditor().getSelectionDocument()
                    .getMainMoleculeGraph();
        } else {
            smole = editedSgroup.getSgroupGraph();
        }
        superscriptComboBox.setEnabled(SgroupValidate.canHavePolymerSuperScript(
                smole, groupTypes[index].sgroupType));

        firstChargeLocationButton.setEnabled(hasChargeLocation(code));
        secondChargeLocationButton.setEnabled(hasChargeLocation(code));

        updateOkEnabled();
        // Repacks because the description text changes size.
        dialog.pack();
    }

    private void confirmGroup() {
        if (!okButton.isEnabled()) {
            return;
        }
        MolEditor medit = sketchPanel.getEditor();
        // Edit and creation take different editor calls; in both cases the dialog is closed
        // without restoring the snapshot, so the subscript defaults set here persist into the next
        // dialog.
        if (editedSgroup != null) {
            replaceEditedGroup(medit);
        } else {
            createGroup(medit, groupTypes[groupTypeIndex].code);
        }
        sketchPanel.closeGroupCreationDialog(dialog);
    }

    /**
     * Builds the expression in a fixed order: a bracket digit (1 for the first bracket choice,
     * else 0) for multiple and for codes 15 to 31, then connectivity and subscript for
     * polymer-like codes, the plain subscript for R-group, multiple and superatom, "c" plus the
     * order number for a component, and a charge digit where one applies. Examples: multiple "3"
     * with the first bracket gives "13"; SRU "n", second bracket, "htn" gives "0htnn"; component
     * "2", first bracket and first charge gives "1c21".
     */
    private void createGroup(MolEditor medit, int gType) {
        String expr = "";
        String subscript = getSubscriptText();
        String connectivity = connectivityCode();
        // "none" is the component entry's way of saying no order number, so it becomes empty.
        if (subscript.equals("none")) {
            subscript = "";
        }
        if (gType == 11 ||//multiple
                (gType >= 15 &&
                gType <= 31)) {
            expr = (bracketComboBox.getSelectedIndex() == 0
                    ? Integer.toString(1) : Integer.toString(0)).concat(expr);
        }
        // Mixture codes never carry a subscript.
        if (gType == 17 || gType == 16) {
            subscript = "";
        }
        if (hasTextSubscript(gType)) {
            expr = expr.concat(connectivity).concat(subscript);
        }
        if (gType == 14 || gType == 11 || gType == 10) {
            expr = expr.concat(subscript);
        }

        if (gType == 15) {
            //component
            expr = expr.concat("c").concat(subscript);
        }
        if (hasChargeLocation(gType)) {
            expr = expr.concat(chargeLocationCode());
        }
        // In selection mode an SRU is sent with code 31 instead of 18.
        if (mode == SELECTION_MODE && gType == 18) {
            gType = 31;
        }
        medit.edit(gType, expr);

        // The used subscript becomes the default for the next group of this type. The checks below
        // use gType after the remap, so in selection mode an SRU's subscript stays as typed.
        groupTypes[groupTypeIndex].defaultSubscript = subscript;

        // Components advance to the next order number, "2" becoming "3", and an empty one goes
        // back to "none".
        if (gType == 15) {
            if (subscript.equals("")) {
                groupTypes[groupTypeIndex].defaultSubscript = "none";
            } else if (isPositiveInteger(subscript)) {
                try {
                    int value = Integer.parseInt(subscript);
                    value++;
                    groupTypes[groupTypeIndex].defaultSubscript = Integer.toString(value);
                } catch (NumberFormatException nfe) {
                    //could not read the number
                }
            }
        }

        // A subscript of two or more characters, such as "xy", resets to "n", while a single
        // character like "m" is kept.
        if (gType == 18) {
            //sru
            if (subscript.length() >= 2) {
                groupTypes[groupTypeIndex].defaultSubscript = "n";
            }
        }

        // A range such as "1-3" resets to "3", while a single character such as "5" is kept.
        if (gType == 19) {
            //rsru
            if (subscript.length() >= 2) {
                groupTypes[groupTypeIndex].defaultSubscript = "3";
            }
        }
    }

    /**
     * Passes the raw field text, charge location 1 or 2 and bracket type 1 or 0, mapped the same
     * way buildDialog read them.
     */
    private void replaceEditedGroup(MolEditor medit) {
        editedSgroup = medit.replaceGroup(editedSgroup,
                groupTypes[groupTypeIndex].sgroupType,
                groupTypes[groupTypeIndex].sgroupSubType,
                subscriptField.getText(),
                connectivityCode(),
                firstChargeLocationButton.isSelected()
                ? 1
                : 2,
                bracketComboBox.getSelectedIndex() == 0 ? 1 : 0);
        // Clearing the edited group is required: buildDialog, selectGroupType and updateOkEnabled
        // treat a non-null editedSgroup as edit mode.
        editedSgroup = null;
        medit.unselect();
        medit.historize();
    }

    /**
     * Gives "2" whenever the first button is not selected, including when neither is.
     */
    private String chargeLocationCode() {
        return Integer.toString(firstChargeLocationButton.isSelected()
                ? 1
                : 2);
    }

    private String connectivityCode() {
        return connectivityCodes[superscriptComboBox.getSelectedIndex()];
    }

    /**
     * Connectivity 1 gives "hh", 2 gives "ht" and 0 gives "eu", followed by "f" if flipped and "n"
     * otherwise ("eu" always takes "n"). For example, connectivity 2 flipped gives "htf", index 1.
     */
    private void selectConnectivity(RepeatingUnitSgroup rusg) {
        String connectivity = "";
        if (rusg.getConnectivity() == 1) {
            connectivity = connectivity.concat("hh").concat(rusg.isFlipped() ? "f" : "n");
        } else if (rusg.getConnectivity() == 2) {
            connectivity = connectivity.concat("ht").concat(rusg.isFlipped() ? "f" : "n");
        } else if (rusg.getConnectivity() == 0) {
            connectivity = connectivity.concat("eu").concat("n");
        }
        int i = 0;
        for (; i < connectivityCodes.length; i++) {
            if (connectivityCodes[i].equalsIgnoreCase(connectivity)) {
                break;
            }
        }
        superscriptComboBox.setSelectedIndex(i);
    }

    private String getSubscriptText() {
        return subscriptField.getText();
    }

    /**
     * Shared by Cancel, Escape, window closing and a failed selection check; in the last case it
     * restores the snapshot from the previous buildDialog, because this one never took one.
     */
    private void restoreInitialState() {
        groupTypeIndex = initialGroupTypeIndex;
        for (int i = groupTypes.length - 1; i >= 0; i--) {
            groupTypes[i].defaultSubscript = groupTypes[i].initialSubscript;
        }
        sketchPanel.getEditor().unselect();
        editedSgroup = null;
    }

    /**
     * The empty string fails, since the pattern needs a first character.
     */
    private static boolean isValidSuperatomName(String lab) {
        return labelPattern.matcher(lab).matches();
    }

    private boolean isValidRepeatCount(String rcnt) {
        return isPositiveInteger(rcnt);
    }

    /**
     * Empty text and "none" both mean no order number.
     */
    private boolean isValidOrderNumber(String rcnt) {
        return rcnt.equals("") ||
                rcnt.equals("none") || isPositiveInteger(rcnt);
    }

    private boolean isValidNumberList(String numbers) {
        return numberListPattern.matcher(numbers).matches();
    }

    /**
     * An optional leading "R" is dropped, so "R" alone, "R0" and "R12" pass and "R40000" fails the
     * Short.MAX_VALUE limit. parseInt runs only after isNonNegativeInteger succeeded, so it cannot
     * throw here.
     */
    private boolean isValidRgroupNumber(String rcnt) {
        if (rcnt.startsWith("R")) {
            rcnt = rcnt.substring(1);
        }
        return rcnt.isEmpty() ||
            isNonNegativeInteger(rcnt) &&
            Integer.parseInt(rcnt) <= Short.MAX_VALUE;
    }

    private boolean isNonNegativeInteger(String val) {
        return isPositiveInteger(val) ||
            val.equals("0");
    }

    /**
     * Any parse failure, including values beyond int range, yields false: "12" passes, while "0",
     * "1.5" and "abc" fail.
     */
    private boolean isPositiveInteger(String rcnt) {
        boolean ok = false;
        try {
            ok = Integer.parseInt(rcnt) > 0;
        } catch (NumberFormatException nfe) {
            //could not read the number
        }
        return ok;
    }

    /**
     * Detaches this object's key and action listeners from the subscript field and the OK and
     * Cancel buttons while the default fields are written, then reattaches them, so those
     * components are written without these listener references.
     */
    private synchronized void writeObject(ObjectOutputStream out)
            throws IOException {
        if (subscriptField != null) {
            subscriptField.removeKeyListener(escapeHandler);
            subscriptField.removeActionListener(this);
        }
        if (okButton != null) {
            okButton.removeActionListener(this);
        }
        if (cancelButton != null) {
            cancelButton.removeActionListener(this);
        }
        
        out.defaultWriteObject();
        
        if (subscriptField != null) {
            subscriptField.addKeyListener(escapeHandler);
            subscriptField.addActionListener(this);
        }
        if (okButton != null) {
            okButton.addActionListener(this);
        }
        if (cancelButton != null) {
            cancelButton.addActionListener(this);
        }
    }

    /**
     * Resource key for the R-group label, used when the constructor fills the type table.
     */
    public static final String RGROUP_GROUP = "rgroupGroup";

    /**
     * Encapsulates info about a group type.
     */
    private class GroupType implements Serializable {

        /**
         * Shown in the type combo and compared with the labels of panel-disabled types.
         */
        private String label;
        /**
         * Editor code: passed to MolEditor.edit and used by updateOkEnabled, hasTextSubscript and
         * hasChargeLocation.
         */
        private int code;
        /**
         * Mutable: changes as the user switches types and confirms groups.
         */
        private String defaultSubscript;
        private String hint;
        /**
         * Copy of defaultSubscript taken at each buildDialog; restoreInitialState copies it back.
         */
        private String initialSubscript;
        /**
         * Compared with Sgroup.getType and passed to replaceGroup; -1 for the R-group entry.
         */
        private int sgroupType;
        private int sgroupSubType;

        public GroupType(String label, int code,
                String defaultSubscript, String hint,
                String initialSubscript, int sgroupType, int sgroupSubType) {
            this.label = label;
            this.code = code;
            this.defaultSubscript = defaultSubscript;
            this.hint = hint;
            this.initialSubscript = initialSubscript;
            this.sgroupType = sgroupType;
            this.sgroupSubType = sgroupSubType;
        }
    }
}
