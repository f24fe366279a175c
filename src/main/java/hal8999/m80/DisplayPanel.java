package hal8999.m80;

import hal8999.common.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;

public final class DisplayPanel extends JPanel
  implements hal8999.core.device.io.Display
{
  /**
   * Indexed by display type: 0 for MP-80, 2 for MP-85mkII, 1 otherwise, as chosen in the
   * constructor.
   */
  private static final String[] IMAGE_PATHS = {
    /* DS_FND357 */ "/res/display/fnd357.png",
    /* DS_SN713B */ "/res/display/sn713b.png",
    /* DS_TR324  */ "/res/display/tr324.png"
  };
  /**
   * X position of each digit cell on the panel, per display type. Each row needs at least
   * digitCount entries. The five-entry row is only used when mp80 sets digitCount to 5.
   */
  private static final int[][] SEGMENT_OFFSETS = {
  /*    d1         d2         d3         d4         d5         d6     */
    { 0x00088, 0x000a8, 0x000c8, 0x000e8, 0x00108,               }, // DS_FND357
    { 0x0002b, 0x00051, 0x00077, 0x0009d, 0x000cf, 0x000f5,      }, // DS_SN713B
    { 0x0004e, 0x0006e, 0x00090, 0x000b0, 0x000d6, 0x000f6,      }, // DS_TR324
  };
  private BufferedImage[] sheets;
  private BufferedImage sheet;
  private BufferedImage topLabel;
  private BufferedImage bottomLabel;
  private int[] digitX;
  private int normalSrcX, selectedSrcX;
  private int normalShift, selectedShift;
  private boolean altSheet;
  private int digitCount;
  private Color background, highlight;
  private int[] states;
  private int[] lastStates;
  private BufferedImage buffer; 

  public static final hal8999.common.Choice driveOptions() {
    return new hal8999.common.Choice(new String[]{
      "Static Drive", "Dynamic Drive (A)", "Dynamic Drive (B)"
    }, 0);
  }
  public DisplayPanel(MachineConfig config) {
    altSheet = config.filter;
    digitCount = (config.mp80 == true)? 5: 6;
    setMode(config.ledChoices.selected);
    // The same type index selects the image path, the digit offsets and the two colours, so these
    // tables must stay in the same order.
    int type = (config.mp80 == true)? 0:
               (config.mp85mkII == true)? 2: 1;
    digitX = SEGMENT_OFFSETS[type];
    background = MainFrame.backgroundColors[type];
    highlight  = MainFrame.highlightColors[type];

    final Toolkit toolkit = Toolkit.getDefaultToolkit();
    File ledImage = null;
    Image image;
    // A custom LED image is used only when the path names an existing regular file. Otherwise the
    // bundled image for the type is loaded.
    if (config.ledImagePath != null) {
      ledImage = new File(config.ledImagePath);
      if (ledImage.exists() == false || ledImage.isFile() == false)
        ledImage = null;
    }
    if (ledImage == null) {
      image = toolkit.getImage(getClass().getResource(IMAGE_PATHS[type]));
      image = ImageLoader.waitFor(image, this);
    }
    else {
      image = ImageLoader.load(config.ledImagePath, this);
    }
    sheets = new BufferedImage[2];
    sheets[0] = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_ARGB);
    sheets[1] = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_ARGB);
    // srcY picks the source row of the blank cell: row 0 for sheets[0], row 0x30 (48) for
    // sheets[1]. The segment images are the same for both.
    buildSheet(sheets[0], image, 0x000);
    buildSheet(sheets[1], image, 0x030);

    if (config.mp80 == true  ||
        config.mitec85a == true) {
      // Copies a 288x12 strip from source rows 96-108 and shifts it to digitX[0] so it lines up
      // with the first digit. The bottom label uses rows 108-120.
      topLabel = new BufferedImage(320, 12, BufferedImage.TYPE_INT_ARGB);
      Graphics g = topLabel.getGraphics();
      g.drawImage(image, digitX[0], 0, digitX[0]+288, 12, 0, 96, 288, 96+12, null);
      g.dispose();
    }
    if (config.mp85 == true  ||
        config.mp85mkII == true) {
      bottomLabel = new BufferedImage(320, 12, BufferedImage.TYPE_INT_ARGB);
      Graphics g = bottomLabel.getGraphics();
      g.drawImage(image, digitX[0], 0, digitX[0]+288, 12, 0, 96+12, 288, 96+12+12, null);
      g.dispose();
    }
    Dimension size = new Dimension(320, 76);
    setMaximumSize(size);
    setMinimumSize(size);
    setPreferredSize(size);

    this.setOpaque(true);
    // The panel paints from its own buffer. The machine thread draws into the buffer and asks for
    // the paint with repaint, so that only the event thread paints and the window's first paint
    // cannot cover a newer frame.
    this.setDoubleBuffered(false);
    this.enableInputMethods(false);
    this.setBackground(background);

    sheet = sheets[ altSheet? 1: 0];
    // -1 marks every digit as not yet drawn. Eight slots cover up to eight digits.
    lastStates = new int[8];
    Arrays.fill(lastStates, -1);
  }
  // Each 32x48 cell shows the segments lit by the bits of its index;
  // the right half of the sheet uses the second set of segment images.
  private static void buildSheet(final BufferedImage sheet, final Image src, final int srcY) {
    // Fills 16x16 cells of 32x48 in each 512-wide half, so cell s = row*16+column runs 0..255. i
    // is already incremented when drawing, so bit n takes source column n+1. For example, s=5
    // (bits 0 and 2) overlays source x 32 and 96.
    final Graphics g = sheet.getGraphics();
    for (int i=0, s=0, y=0; y<768; y+=48) {
      for (int x=0; x<512; x+=32, s++) {
        g.drawImage(src, x+0x000, y, x+0x020+0x000, y+0x030, 0x000, srcY, 0x020, srcY+(0x030-0x000), null);
        g.drawImage(src, x+0x200, y, x+0x020+0x200, y+0x030, 0x000, srcY, 0x020, srcY+(0x030-0x000), null);
        while (true) {
          if ((s >>> i++ & 1) != 0) {
                g.drawImage(src, x+0x000, y, x+0x20+0x000, y+0x30, 0x20*i, 0x00, 0x20*(i+1), 0x30, null);
                g.drawImage(src, x+0x200, y, x+0x20+0x200, y+0x30, 0x20*i, 0x30, 0x20*(i+1), 0x60, null);
          }
          // i is reset so the next cell tests bits 0..7 again.
          if (i == 8) {
            i = 0;
            break;
          }
        }
      }
    }
    g.dispose();
  }
  /**
   * Switches between the two sheets and redraws the whole buffer if bindSegments has run. It
   * returns the new setting.
   */
  public final boolean toggleSheet() {
    altSheet = !altSheet;
    sheet = sheets[ altSheet? 1: 0];
    if (buffer != null) {
      Graphics g = buffer.getGraphics();
      g.setColor(background);
      g.fillRect(0, 0, 320, 76);
      if (altSheet == true) {
        g.setColor(highlight);
        // The highlight runs from 3 px inside the first digit to 3 px inside the last digit's
        // right edge. It is 46 px tall at y 16, just inside the 48-high cells drawn at y 15.
        g.fillRect(
          digitX[0]+3, 16,
          (digitX[digitX.length-1]-digitX[0])+0x020-6, 0x02e
        );
        for (int i=0; i<digitCount; i++) {
          int state = states[i];
          // The low nibble gives the column and the high nibble the row. State 0x5B gives sx =
          // normalSrcX+352 and sy = 240. State must stay within 0..255 to fall inside the sheet.
          int sx = normalSrcX + ((state & 0x00f) << 0x005);
          int sy = (state >>> 4) * 0x30;
          g.drawImage(sheet, digitX[i], 15, digitX[i]+0x020, 15+0x030-0x000, sx, sy, sx+0x020, sy+0x030, null);
          // Every digit is drawn from the normal half here. Storing the normal-shifted value lets
          // update redraw the selected digit from its own half.
          lastStates[i] = state << normalShift;
        }
      }
      else {
        for (int i=0; i<digitCount; i++) {
          int state = states[i];
          int sx = normalSrcX + ((state & 0x00f) << 0x005);
          int sy = (state >>> 4) * 0x30;
          g.drawImage(sheet, digitX[i], 15, digitX[i]+0x020, 15+0x030-0x000, sx, sy, sx+0x020, sy+0x030, null);
          lastStates[i] = state << normalShift;
        }
      }
      if (topLabel != null) {
        g.drawImage(topLabel, 0, 3, null);
      }
      if (bottomLabel != null) {
        g.drawImage(bottomLabel, 0, 63, null);
      }
      g.dispose();
    }
    this.paintImmediately(0, 0, 320, 76);
    return altSheet;
  }
  /**
   * Mode 0 (static) uses the left half and shift 0 for all digits, so selection never changes a
   * digit's look. Modes 1 and 2 give the selected digit the other half.
   */
  public final int setMode(int mode) {
    switch (mode) {
    case 1:
      normalSrcX   = 0;
      selectedSrcX = 512;
      normalShift   = 0;
      selectedShift = 3;
      break;
    case 2:
      normalSrcX   = 512;
      selectedSrcX = 0;
      normalShift   = 3;
      selectedShift = 0;
      break;
    default:
      normalSrcX   =
      selectedSrcX = 0;
      normalShift   =
      selectedShift = 0;
      break;
    }
    return mode;
  }
  /**
   * Keeps the caller's array, so later writes to it are seen by redraw and update. Must run
   * once the panel is displayable, since getGraphicsConfiguration() returns null before that.
   */
  public final int bindSegments(int[] buffer) {
    states = buffer;
    this.buffer = getGraphicsConfiguration().createCompatibleImage(320, 76);
    Graphics g = this.buffer.getGraphics();
    g.setColor(background);
    g.fillRect(0, 0, 320, 76);
    drawStates(g);
    g.dispose();
    return 8;
  }
  /**
   * bindSegments must have run first, or buffer is null.
   */
  public final void exit() {
    sheets[0].flush();
    sheets[1].flush();
    buffer.flush();
  }
  /**
   * Redraws every digit from the normal half, whether it changed or not. Requires bindSegments
   * first.
   */
  public final void redraw() {
    Graphics g = buffer.getGraphics();
    for (int i=0; i<digitCount; i++) {
      int state = states[i];
      int sx = normalSrcX + ((state & 0x00f) << 0x005);
      int sy = (state >>> 4) * 0x30;
      g.drawImage(sheet, digitX[i], 15, digitX[i]+0x020, 15+0x030-0x000, sx, sy, sx+0x020, sy+0x030, null);
      lastStates[i] = state << normalShift;
    }
    g.dispose();
    this.repaint(0, 0, 320, 76);
  }
  public final void update(int digitSelect) {
    // Returns without drawing or repainting when no digit differs from what was last drawn.
    for (int i=0; i<digitCount; i++) {
      if ((states[i] << ((i == digitSelect)? selectedShift: normalShift)) != lastStates[i])
        break;
      if (i == digitCount-1)
        return;
    }
    Graphics g = buffer.getGraphics();
    for (int i=0; i<digitCount; i++) {
      int state = states[i], sx, sy;
      // A digitSelect outside 0..digitCount-1 draws every digit from the normal half.
      if (i == digitSelect) {
        if ((state << selectedShift) != lastStates[i]) {
          sx = selectedSrcX + ((state & 0x00f) << 0x005);
          sy = (state >>> 4) * 0x30;
          lastStates[i] = state << selectedShift;
        }
        else continue;
      }
      else {
        if ((state << normalShift) != lastStates[i]) {
          sx = normalSrcX + ((state & 0x00f) << 0x005);
          sy = (state >>> 4) * 0x30;
          lastStates[i] = state << normalShift;
        }
        else continue;
      }
      g.drawImage(sheet, digitX[i], 15, digitX[i]+0x020, 15+0x030-0x000, sx, sy, sx+0x020, sy+0x030, null);
    }
    g.dispose();
    this.repaint(0, 0, 320, 76);
  }
  /**
   * Draws the blank cell (0,0) for each digit. lastStates 0 matches it, so only nonzero states get
   * redrawn afterwards.
   */
  private void drawStates(Graphics g) {
    BufferedImage s;
    if (altSheet == true) {
      g.setColor(highlight);
      g.fillRect(
        digitX[0]+3, 16,
        (digitX[digitX.length-1]-digitX[0])+0x020-6, 0x02e
      );
      s = sheets[1];
    }
    else {
      s = sheets[0];
    }
    for (int i=0; i<digitCount; i++) {
      g.drawImage( s, digitX[i], 15, digitX[i]+0x020, 15+0x030-0x000, 0, 0, 0x020, 0x030, null);
      lastStates[i] = 0;
    }
    if (topLabel != null) {
      g.drawImage(topLabel, 0, 3, null);
    }
    if (bottomLabel != null) {
      g.drawImage(bottomLabel, 0, 63, null);
    }
  }
  /** True once bindSegments has bound the segment buffer. */
  public final boolean isLoaded() {
    return buffer != null;
  }
  /** The segment state of digit offset. */
  public final int read(int offset) {
    return states[offset];
  }
  public final void present() {
    this.repaint(0, 0, 320, 76);
  }
  protected final void paintComponent(Graphics g)
  {
    // Until bindSegments creates the buffer, paints the background and blank digits onto g.
    if (buffer == null) {
      super.paintComponent(g);
      drawStates(g);
      return;
    }
    g.drawImage(buffer, 0, 0, 320, 76, 0, 0, 320, 76, null);
  }
}
