/*
 * Wraps one file chooser in a dialog and uses it to pick an input AVI file and an output WAV file,
 * storing each choice in Global's shared fields. A choice is detected by checking whether the
 * chooser has a selected file after the modal show call returns. For that reason, a cancel or a
 * closed chooser window clears the selection, so that no file counts as "not specified".
 */
package com.landavan.videothen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class AviFileDialog extends JDialog {
    private JFileChooser jFileChooser1;
    
    /**
     * Shows directories plus files whose names end in one of the given suffixes. The match is
     * case-sensitive, so ".avi" does not match "CLIP.AVI".
     */
    static class ExtensionFilter extends FileFilter {
        
        protected String desc;
        
        protected String[] extensions;

        public ExtensionFilter(String desc, String[] extensions) {
            this.desc = desc;
            // The suffix array is cloned, so later changes to the caller's array do not affect the
            // filter.
            this.extensions = extensions.clone();
        }

        public boolean accept(File f) {
            if (f.isDirectory()) {
                // Directories are always accepted so that the user can still move through folders.
                return true;
            }
            for(int i = 0; i < extensions.length; i++) {
                if (f.getName().endsWith(extensions[i])) {
                    return true;
                }
            }
            return false;
        }

        public String getDescription() {
            return desc;
        }
    }
    
    /** Creates new form AviFileDialog */
    public AviFileDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        jFileChooser1 = new javax.swing.JFileChooser();
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        
        jFileChooser1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jFileChooser1ActionPerformed(evt);
            }
        });
        
        getContentPane().add(jFileChooser1, java.awt.BorderLayout.CENTER);
        pack();
    }

    private void jFileChooser1ActionPerformed(ActionEvent evt) {
        String action = evt.getActionCommand();
        // On cancel, the selection is cleared so that loadAvi and saveWav report that no file was
        // chosen; approve keeps it. Either way the dialog is hidden.
        if ( action.equals(JFileChooser.CANCEL_SELECTION) ) {
            jFileChooser1.setSelectedFile(null);
        }
        setVisible(false);
    }
    
    final void closeDialog(java.awt.event.WindowEvent evt) {
        setVisible(false);
        // Closing the window counts as a cancel, so the selection is cleared.
        jFileChooser1.setSelectedFile(null);
    }

    /**************************************************************************/
    /*  Process InPut AVI file                                                */
    /*  Returns TRUE if File Specified
    /**************************************************************************/
    public boolean loadAvi() {

        jFileChooser1.setDialogTitle("Load AVI") ;
        
        FileFilter aviFilter = new ExtensionFilter("AVI Files", new String[] {".avi"});
        // The filter replaces the earlier choices and is also made the active one.
        jFileChooser1.resetChoosableFileFilters();
        jFileChooser1.addChoosableFileFilter(aviFilter);
        jFileChooser1.setFileFilter(aviFilter);
        
        // Clears any earlier selection before the chooser opens; otherwise a file left from an
        // earlier choice would count as a new one.
        jFileChooser1.setSelectedFile(null);
        if (jFileChooser1.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            jFileChooser1.setSelectedFile(null);
        
        boolean fileSpecified=false;
        if (jFileChooser1.getSelectedFile() != null) {
            fileSpecified=true;
            // The chosen file is published through Global for other code to read.
            Global.aviFile=jFileChooser1.getSelectedFile() ;
        }
        
        return fileSpecified ;
    }
    
    /**************************************************************************/
    /*  Process OutPut WAV file                                               */
    /*  Returns TRUE if File Specified                                        */
    /**************************************************************************/
    public boolean saveWav(File aviFile) {
        
        jFileChooser1.setDialogTitle("Save WAV") ;
        
        FileFilter wavFilter = new ExtensionFilter("WAV Files", new String[] {".wav"});
        jFileChooser1.resetChoosableFileFilters();
        jFileChooser1.addChoosableFileFilter(wavFilter);
        jFileChooser1.setFileFilter(wavFilter);

        String tmpPath;
        int x;
        File tmpFile2=null;
        
        // Suggests a default name by replacing everything after the last dot in the file name, so
        // "/v/clip.avi" becomes "/v/clip.wav". A file name with no dot gives no suggestion.
        if (aviFile != null) {
            tmpPath = aviFile.getPath(); System.out.println("tmpPath="+tmpPath);
            x = tmpPath.lastIndexOf('.'); System.out.println("x="+x);
            if ( x > tmpPath.lastIndexOf(File.separatorChar) ) {
                tmpPath = tmpPath.substring( 0, x ) ;
                tmpPath = tmpPath + ".wav" ;
                System.out.println("tmpPath2="+tmpPath);
                
                tmpFile2 = new File(tmpPath); System.out.println("tmpFile2="+tmpFile2);
                System.out.print(tmpPath);
            }
        }
        
        // A null suggestion also clears any earlier selection, for the same reason as in loadAvi.
        jFileChooser1.setSelectedFile(tmpFile2);
        if (jFileChooser1.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            jFileChooser1.setSelectedFile(null);
        
        boolean fileSpecified=false ;
        if ( jFileChooser1.getSelectedFile() != null ) {
            fileSpecified=true;
            Global.wavFile=jFileChooser1.getSelectedFile() ;
        }
        
        return fileSpecified ;
    }
}
