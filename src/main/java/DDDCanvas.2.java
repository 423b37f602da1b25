import com.nokia.mid.ui.FullCanvas;

class DDDCanvas extends FullCanvas implements Runnable {

    private short[] secretPassages = new short[7];

    private short[][] mapWarps = new short[31][6];

    // Fills in the fixed entries of the warp table
    private void initMapWarps() {
        mapWarps[0][0] = 4;
        mapWarps[0][3] = 0;
        mapWarps[1][0] = 2;
        mapWarps[1][3] = 0;
        mapWarps[2][0] = 12;
        mapWarps[2][3] = 0;
        mapWarps[3][0] = 1;
        mapWarps[3][3] = 0;
        mapWarps[4][0] = 5;
        mapWarps[4][3] = 0;
        mapWarps[5][0] = 10;
        mapWarps[5][3] = 0;
        mapWarps[6][0] = 6;
        mapWarps[6][3] = 0;

        mapWarps[7][0] = 3;
        mapWarps[7][3] = 2;

        mapWarps[8][0] = 3;
        mapWarps[8][3] = 2;

        mapWarps[9][0] = 3;
        mapWarps[9][3] = 2;

        mapWarps[10][0] = 3;
        mapWarps[10][3] = 2;

        mapWarps[11][0] = 1;
        mapWarps[11][3] = 0;

        mapWarps[12][0] = 1;
        mapWarps[12][3] = 0;

        mapWarps[13][0] = 10;
        mapWarps[13][3] = 11;

        mapWarps[14][0] = 10;
        mapWarps[14][3] = 11;

        mapWarps[15][0] = 6;
        mapWarps[15][3] = 7;
        mapWarps[16][0] = 6;
        mapWarps[16][3] = 7;
        mapWarps[17][0] = 6;
        mapWarps[17][3] = 7;
        mapWarps[18][0] = 6;
        mapWarps[18][3] = 7;
        mapWarps[19][0] = 7;
        mapWarps[19][3] = 6;
        mapWarps[20][0] = 7;
        mapWarps[20][3] = 6;
        mapWarps[21][0] = 6;
        mapWarps[21][3] = 6;

        mapWarps[22][0] = 7;
        mapWarps[22][3] = 8;
        mapWarps[23][0] = 7;
        mapWarps[23][3] = 8;
        mapWarps[24][0] = 7;
        mapWarps[24][3] = 8;
        mapWarps[25][0] = 7;
        mapWarps[25][3] = 8;
        mapWarps[26][0] = 8;
        mapWarps[26][3] = 9;
        mapWarps[27][0] = 8;
        mapWarps[27][3] = 9;
        mapWarps[28][0] = 8;
        mapWarps[28][3] = 9;
        mapWarps[29][0] = 8;
        mapWarps[29][3] = 9;
        mapWarps[30][0] = 0;
        mapWarps[30][3] = 13;

        // arrays can only be filled with non-zero values if explicitly initialized
        for (int i = 0; i < 31; i++) {
            mapWarps[i][1] = (short) -1;
            mapWarps[i][4] = (short) -1;
        }
    }

    private void initSecretPassages() {
        for (int i = 0; i < secretPassages.length; i++) {
            secretPassages[i] = 0;
        }
    }

}
