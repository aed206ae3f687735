/*
 * Starts the editor by scheduling construction of the main frame on the Swing event dispatch
 * thread.
 */
package com.selmevia.hexed;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class HexEd {
    private static final Logger logger = Logger.getLogger( HexEd.class );

    private static void constructHexEdGUI() {
        HexEdFrame frame = new HexEdFrame();
        frame.setVisible( true );
    }

    public static void main(String[] args) {
        if( logger.isDebugEnabled() ) {
            logger.debug( "About to schedule GUI construction on a different thread." );
        }

        // invokeLater only queues the work. main returns at once, and the frame is built and shown
        // later on the event dispatch thread.
        SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    if( logger.isDebugEnabled() ) {
                        logger.debug( "About to construct and launch the HexEd GUI." );
                    }

                    constructHexEdGUI();
                }
            } );

        if( logger.isDebugEnabled() ) {
            logger.debug( "Main method has completed its operations." );
        }
    }
}
