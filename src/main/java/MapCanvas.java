/*
 * Draws a scrollable map, or a time-driven compass dial, from the static data held by GeoData, and
 * turns key presses and MIDP commands into cursor, viewport, zoom and heading changes. World
 * coordinates become screen pixels through toScreen (zoom * world / scaleDivisor) and go back
 * through toWorld. viewX/viewY is the pixel position of the window's top-left corner, and every
 * draw call subtracts it. paint refreshes the clock fields, asks the navigator for data tiles when
 * the cursor area crosses a tile boundary, then layers grid, contours, tracks, category points,
 * flags, compass and a blinking cursor. Keys pass through a repeat timer into handleKey and
 * applyAction, which change state and then clamp and repaint.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Registers itself as the command listener in the constructor, so every menu command arrives in
 * commandAction.
 */
public final class MapCanvas extends Canvas implements CommandListener {
     /**
      * Used to request data loads (loadData), to exit, to show info, and as the owner passed to
      * the forms this canvas opens; commandAction also records each command into it.
      */
     GeoNavigator navigator;     // ссылка на основной класс приложения
    
    /**
     * These offsets are in screen pixels at the current scale, not in world units. clampViewport
     * keeps them between 0 and the map's pixel extent minus the window size.
     */
    private int viewX = 0; // текущие координаты левого верхнего угла части карты, отображаемой в окне
    private int viewY = 0;

    
    /**
     * Also in screen pixels; these are read only by updateOffset, which turns them into the
     * viewport offset.
     */
    private int centerX;     //  текущие координаты центра окна
    private int centerY;
    
    /**
     * Scratch fields shared by paint and findNearestName. In paint they hold screen pixels, and in
     * findNearestName they hold world units, so neither method may rely on the other's leftover
     * values.
     */
    private int tmpX;        // вспомогательные переменные для хранения каких-либо промежуточных координатных значений
    private int tmpY;
    
    /**
     * The cursor is kept in screen pixels at the current scale, and -1 means not yet placed.
     * zoomIn and zoomOut pass it through toWorld and back so that it stays on the same world spot
     * when the scale changes.
     */
    static int cursorX = -1; // координаты точки, выбранной курсором
    static int cursorY = -1;
    
    /**
     * Stored in world units, so it survives zoom changes; -1 means no pin. The pound key, the fire
     * key in cross mode and the coordinates command set it from the cursor, and startTracking
     * clears it.
     */
    static int pinX = -1;    // мировые координаты "иголки"
    static int pinY = -1;
    
    /**
     * World-unit positions of the A and B marks; paint draws each as a flag only when both of its
     * coordinates are non-negative.
     */
    static int markAX = -1;  // координаты точки "А"
    static int markAY = -1;
    
    static int markBX = -1;  // координаты точки "B"
    static int markBY = -1;
    
    static int altitudeA = -1;
    static int altitudeB = -1;
    
    static String labelA = "";
    static String labelB = "";
    
    /**
     * Read once in the constructor, after any switch to full-screen mode, and used for every
     * viewport, clipping and centering calculation.
     */
    private int width;        // ширина окна
    private int height;       // высота окна
    
    private int halfWidth;    // половинные ширина и высота окна
    private int halfHeight;
    
    /**
     * Created by startTracking to force a repaint every second; commandAction cancels it on exit.
     * frameCounter advances on each map paint and drives the cursor blinking.
     */
    private Timer refreshTimer; // таймер промежуточной перерисовки карты
    private int frameCounter;   // счетчик кадров

    
    /**
     * A single timer serves all key auto-repeat. keyPressed cancels any previous task before
     * scheduling a new one, so at most one repeat task is active.
     */
    private Timer keyTimer = new Timer();
    private TimerTask keyTask;
    
    
    /**
     * tileX/tileY hold the 1000-aligned world origin of the last fine tile requested, and
     * coarseTileX/Y hold the 500-aligned origin, so paint requests data only when the cursor area
     * crosses into a new tile. formatCoords also overwrites tileX/tileY.
     */
    public String tileKey;
    public String coarseTileKey;
    private int tileX;
    private int tileY;
    private int coarseTileX;
    private int coarseTileY;
    
    
    /**
     * drawCompass sizes the dial so that the N/S/E/W labels fit. It subtracts the larger of the
     * font height and the width of "WW" from the smaller window side.
     */
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private final int fontHeight = smallFont.getHeight();
    private final int labelWidth = smallFont.stringWidth("WW");
    
    /**
     * One Calendar instance is reused by every paint. The trig table's sine and cosine results are
     * divided by 2000 wherever they are used, in drawDial as well as in pointX and pointY.
     */
    private Calendar calendar = Calendar.getInstance();
    private TrigTable trig = TrigTable.createTable();
    
    /**
     * Refreshed at the start of every paint; month is 1-based because Calendar.MONTH counts from
     * 0.
     */
    static int hour, minute, second, day, month, year;
    
    
    /**
     * setMainCommands sets this to 0 and setCompassCommands sets it to 1. In mode 1, paint draws
     * only the full-screen compass and skips the map.
     */
    static int viewMode = 0;     // режим отображения экрана:
    // 0 = основной
    // 1 = компас
    
    
    private void centerOn(Waypoint pos) {
        // Centers the view on the given position, or on the fixed world point also used by the
        // constructor when pos is null. With a position, the cursor moves only if it was never
        // placed; with null it is always reset to that point.
        if (pos != null) {
            centerX = toScreen(pos.longitude);
            centerY = toScreen(pos.latitude);
            if (cursorX < 0) {
                cursorX = centerX;
                cursorY = centerY;
            }
        } else {
            centerX = toScreen(17100);
            centerY = toScreen(10000);
            cursorX = centerX;
            cursorY = centerY;
        }
        // An existing pin takes priority over pos, so the view opens centered on the pin rather
        // than on the position.
        if (pinX > -1) {
            centerX = toScreen(pinX);
            centerY = toScreen(pinY);
        }
        
        // Must run after the center is chosen, because the viewport offset is derived from it.
        updateOffset();
    }
    
    /**
     * Places the window so the center lies in its middle, then clamps it. For example, center
     * (500,300) in a 240x320 window gives a view of (380,140), unless that exceeds the map bounds.
     */
    private void updateOffset() {
        viewX = centerX - halfWidth;
        viewY = centerY - halfHeight;
        clampViewport();
    }

    
    /**
     * Full-screen mode is switched on before the size is read, so width and height describe the
     * full-screen drawing area.
     */
    MapCanvas(GeoNavigator midlet) {
        if (GeoNavigator.fullScreen) {
            setFullScreenMode(true); // полноэкранный режим
        }
        navigator = midlet;
        width = this.getWidth();
        height = this.getHeight();
        halfWidth = width / 2;
        halfHeight = height / 2;
        setCommandListener( this );
        setMainCommands();
        // toScreen reads the static zoom and scaleDivisor at the moment of the call, so this start
        // point is in pixels for whatever scale is current.
        centerX = toScreen(17100);
        centerY = toScreen(10000);
        cursorX = centerX;
        cursorY = centerY;

        // Making the canvas current as the last step shows it only once its commands and initial
        // state are set up.
        Display.getDisplay( midlet ).setCurrent( this );
    }
    
     /**
      * Starts following a position. It records it as currentPoint, moves the cursor onto it, and
      * clears the pin so that centerOn uses the position rather than an old pin.
      */
     final void startTracking(Waypoint pos) {
        currentPoint = pos;
        cursorX = toScreen( pos.longitude );
        cursorY = toScreen( pos.latitude );
        pinX = -1;
        pinY = -1;

        centerOn( pos );

        refreshTimer = new Timer();
        // Repaints once a second, starting after one second, so the clock-driven compass and the
        // cursor blink advance without key input.
        refreshTimer.scheduleAtFixedRate( new TimerTask() { public final void run() { repaint(); } }, 1000, 1000 );
        
        repaint();
    }
    
    /**
     * zoom is a multiplier applied only once scaleDivisor has reached 1. paint raises it to at
     * least 1, because toWorld divides by it, and zoomIn caps it at 12. stepSize is the cursor
     * move in pixels and cycles from 1 to 10. lastAzimuth is written by drawDial and passed to the
     * azimuth form.
     */
    static Waypoint currentPoint;     // текущая позиция
    static int zoom;                  // текущий индекс зума
    static int stepSize = 1;          // фиксированный шаг курсора при перемещениях
    static int lastAzimuth = 0;       // значение предыдущего запрашиваемого азимута
    
    
    /**
     * Bearings in degrees, drawn as flags on the compass dial in compass mode when they are
     * non-negative.
     */
    static int bearingMarkA = -1;     // метка А на азимутальном компасе
    static int bearingMarkB = -1;     // метка В на азимутальном компасе

    /**
     * Key 0 cycles this value in the order 1, 0, -1, then back to 1.
     */
    static int mode = 1;              // режим курсора:
    // 0 =  перекрестие, клавиша 5 меняет шаг курсора
    // 1 =  клавиша 5 приближает карту
    // -1 = клавиша 5 отдаляет карту

    static int headingOffset; // смещение направления компаса
    

    /**
     * Основная процедура рисования карты.
     */
    protected final void paint( Graphics g ) {
        // The date fields are refreshed before the mode branch, so both the map and the compass
        // view see the current time.
        calendar.setTime( new Date( System.currentTimeMillis() ) );
        hour = calendar.get( Calendar.HOUR_OF_DAY );
        minute = calendar.get( Calendar.MINUTE );
        second = calendar.get( Calendar.SECOND );
        day = calendar.get( Calendar.DATE );
        month = calendar.get( Calendar.MONTH ) + 1;
        year = calendar.get( Calendar.YEAR );
        // The compass view returns early, so no tile loading, clamping or map drawing happens in
        // this mode.
        if (viewMode == 1) {
            drawCompass(g);
            return;
        }


        int nPoints;           // количество точек в категории
        
        // Keeps zoom at least 1, so the toWorld divisions below cannot divide by zero.
        if( zoom < 1 ) { zoom = 1; }
        
        // Uses the world point a quarter-window up and left of the cursor to choose tiles. For
        // example, cursorX 600 with halfWidth 120 uses pixel 540, converted to world units.
        int worldX = toWorld( cursorX - halfWidth/2 );
        int worldY = toWorld( cursorY - halfHeight/2 );
        
        // At scaleDivisor 2 or 4, one tile is requested, keyed by its 1000-aligned origin, and
        // only when that origin differs from the last one requested.
        if( GeoData.scaleDivisor <= 4 && GeoData.scaleDivisor > 1 ) {
            if( tileX != snapTo1000(worldX) || tileY != snapTo1000(worldY) ) {
                tileKey = formatCoords(snapTo1000(worldX), snapTo1000(worldY));
                navigator.loadData( tileKey, tileKey, 1 );
                tileX = snapTo1000(worldX);
                tileY = snapTo1000(worldY);
            }
        }

        // At scaleDivisor 1, a 1000-aligned key and a 500-aligned key are requested together, and
        // crossings are tracked on the 500 grid. For example, world 12345 gives 12000 for both
        // keys, while 12600 gives 12000 and 12500. The second formatCoords call leaves tileX/tileY
        // at the 500-aligned values.
        if( GeoData.scaleDivisor == 1 && zoom >= 1 ) {
            if( coarseTileX != snapTo500(worldX) || coarseTileY != snapTo500(worldY) ) {
                tileKey = formatCoords(snapTo1000(worldX), snapTo1000(worldY));
                coarseTileKey = formatCoords(snapTo500(worldX), snapTo500(worldY));
                navigator.loadData( tileKey, coarseTileKey, 2 );
                coarseTileX = snapTo500(worldX);
                coarseTileY = snapTo500(worldY);
            }
        }
        
        // Clamping here, before any drawing, means every subtraction of viewX/viewY below uses an
        // in-bounds viewport.
        clampViewport();

        //  закрашиваем экран белым цветом
        g.setColor( 0xffffff );
        // Only the clip area is cleared, so a partial repaint does not redraw pixels outside it.
        g.fillRect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
        
        // рисуем сетку
        
        
        if (GeoNavigator.showGrid) {
            drawGrid(g);
        }
        
        // рисуем линии первого слоя
        
        if (GeoNavigator.showContours && GeoData.scaleDivisor <= 4) {
            
            // Draws each contour entry as a polyline of consecutive vertex pairs. A segment is
            // drawn only when both of its ends lie within 200 pixels of the window.
            int ways = GeoData.instance.layers[0].entries.length;
            
            if (GeoData.instance.layers[0].entries != null) {
                g.setStrokeStyle( Graphics.SOLID );
                
                for (int i = 0; i < ways; i ++) {
                    for (int j = 0; j < GeoData.instance.layers[0].entries[i].vertices.length - 1; j ++) {
                        
                        int x1 = toScreen(GeoData.instance.layers[0].entries[i].vertices[j].x);
                        int y1 = toScreen(GeoData.instance.layers[0].entries[i].vertices[j].y);
                        
                        int x2 = toScreen(GeoData.instance.layers[0].entries[i].vertices[j + 1].x);
                        int y2 = toScreen(GeoData.instance.layers[0].entries[i].vertices[j + 1].y);
                        
                        if (x1 >= viewX - 200 && y1 >= viewY - 200 && x1 < viewX + width + 200 && y1 < viewY + height + 200
                                && x2 >= viewX - 200 && y2 >= viewY - 200 && x2 < viewX + width + 200 && y2 < viewY + height + 200) {
                            try {
                                int way_ranking = GeoData.instance.layers[0].entries[i].level;
                                
                                // Subtracts level/15 from both the green and the blue byte, so
                                // higher levels get darker. For example, level 150 gives 10, and
                                // 0xf8f8cf - 0xa00 - 0xa = 0xf8eec5.
                                int shade_of_grey = 0xf8f8cf - 0x100 * (way_ranking / 0xf) - way_ranking / 0xf;

                                g.setColor(shade_of_grey);
                                // Any exception from a single segment is swallowed, so the
                                // remaining segments still draw.
                                g.drawLine( x1 - viewX, y1 - viewY, x2 - viewX, y2 - viewY );
                            } catch (Exception e) { }
                        }
                    }
                }
            }
        } // конец процедуры отрисовки линий слоя
        // Tracks are drawn after contours and before category points, so points and labels sit on
        // top of them.
        if (GeoNavigator.showTracks)
            drawTracks(g);
        
        g.setStrokeStyle( Graphics.SOLID );
        
        // The category index decides the symbol. A category is drawn only when zoom has reached
        // its minZoom, and its point array is read up to the first null entry.
        Category[] categories = GeoData.instance.categories;
        for( int i = 0; i < categories.length; i++ ) {
            
            if (categories[i].points == null) System.out.println( "знак: " + i + ": липсва!" );
            
            if( (nPoints = categories[i].points.length) > 0 ) {
                Waypoint point = null;
                
                int minZoom = categories[i].minZoom;
                
                if( zoom >= minZoom ) {
                   
                    for( int pt = 0; pt < nPoints; pt++ ) {
                        if( (point = categories[i].points[pt]) == null ) break;
                        
                        tmpX = toScreen( categories[i].points[pt].longitude  );
                        tmpY = toScreen( categories[i].points[pt].latitude );
                        
                        // screenX/screenY are relative to the window, while tmpX/tmpY stay
                        // absolute because drawRing subtracts the viewport itself.
                        int screenX = tmpX - viewX;
                        int screenY = tmpY - viewY;
                        
                        // Points are drawn within a 20-pixel margin outside the window, so symbols
                        // cut by the edge still appear.
                        if ( minZoom <= zoom && tmpX > -1 && tmpY > -1
                                && tmpX >= viewX - 20 && tmpY >= viewY - 20 && tmpX < viewX + width + 20 &&
                                tmpY < viewY + height + 20) {                             
                            
                            // Indexes 0 to 3 are rings that shrink from diameter 9 to 3. Indexes
                            // 19 and 28, and any index above 30, fall to the grey square in the
                            // default branch. Most branches also pick the font for the label drawn
                            // after the switch.
                            switch (i) {
                                
                                case 0 :
                                    drawRing(g, 0xFF0000, 0x000000, tmpX, tmpY, 9);
                                    break;
                                case 1 :
                                    drawRing(g, 0xFFAF00, 0x000000, tmpX, tmpY, 7);
                                    break;
                                case 2 :
                                    drawRing(g, 0xFFFF00, 0x000000, tmpX, tmpY, 5);
                                    break;
                                case 3 :
                                    drawRing(g, 0x7FFF7F, 0x000000, tmpX, tmpY, 3);
                                    break;
                                case 4 :
                                    // рисуем триъгълник в точката
                                    g.setColor( 0x7F0000 );
                                    g.drawLine( screenX - 3, screenY + 3, screenX + 3, screenY + 3 );
                                    g.drawLine( screenX - 3, screenY + 3, screenX    , screenY - 3 );
                                    g.drawLine( screenX    , screenY - 3, screenX + 3, screenY + 3 );
                                    
                                    g.drawLine( screenX    , screenY    , screenX    , screenY + 1 );
                                    
                                    setPlainFont(g);
                                    break;
                                case 5 :
                                    // рисуем триъгълник в точката
                                    g.setColor( 0x7F0000 );
                                    g.drawLine( screenX - 3, screenY + 3, screenX + 3, screenY + 3 );
                                    g.drawLine( screenX - 3, screenY - 3, screenX    , screenY + 3 );
                                    g.drawLine( screenX    , screenY + 3, screenX + 3, screenY - 3 );
                                    setPlainFont(g);
                                    break;
                                case 6 :
                                    // рисуем кръст в точката
                                    g.setColor( 0x7F7F00 );
                                    g.drawLine( screenX - 2, screenY - 2, screenX + 2, screenY + 2 );
                                    g.drawLine( screenX - 2, screenY + 2, screenX + 2, screenY - 2 );
                                    setItalicFont(g);
                                    break;
                                case 7 :
                                    g.drawImage( GeoData.icons[ 7 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    setPlainFont(g);
                                    break;
                                case 8 :
                                    g.drawImage( GeoData.icons[ 8 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    setPlainFont(g);
                                    break;
                                case 9 :
                                    g.setColor( 0x8080FF );
                                    g.drawImage( GeoData.icons[ 9 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    setItalicFont(g);
                                    break;
                                case 10 :
                                    g.setColor( 0x8080FF );
                                    g.drawImage( GeoData.icons[ 10 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    setItalicFont(g);
                                    break;
                                case 11 :
                                    // рисуем малък оцветен правоъгълник в точката
                                    g.setColor( 0xBFBFFF );
                                    g.fillRect( screenX - 2, screenY - 1, 5, 3 );
                                    g.setColor( 0x00009F );
                                    g.drawRect( screenX - 2, screenY - 1, 5, 3 );
                                    setItalicFont(g);
                                    break;
                                case 12 :
                                    // рисуем оцветен кръг в точката с чертичка
                                    g.setColor( 0x7F7FFF );
                                    fillCircle(g, screenX, screenY, 2, 0x7F7FFF);
                                    g.drawLine( screenX, screenY, screenX + 2, screenY + 2 );
                                    setItalicFont(g);
                                    break;
                                case 13 :
                                    g.setColor( 0x7F7F00 );
                                    setItalicFont(g);
                                    g.drawImage( GeoData.icons[ 13 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 14 :
                                    // рисуем зелена пирамида в точката
                                    g.setColor( 0x007F00 );
                                    g.drawRect( screenX - 1, screenY    , 2, 2 );
                                    g.drawLine( screenX - 2, screenY    , screenX    , screenY - 2 );
                                    g.drawLine( screenX    , screenY - 2, screenX + 2, screenY     );
                                    setPlainFont(g);
                                    break;
                                case 15 :
                                    // рисуем зелена пирамида в точката с чертичка долу
                                    g.setColor( 0x007F00 );
                                    g.drawLine( screenX - 1, screenY + 2, screenX + 1, screenY + 2 );
                                    g.drawLine( screenX - 2, screenY    , screenX    , screenY - 2 );
                                    g.drawLine( screenX    , screenY - 2, screenX + 2, screenY     );
                                    setPlainFont(g);
                                    break;
                                case 16 :
                                    g.setColor( 0x007F00 );
                                    g.drawImage( GeoData.icons[ 16 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    setPlainFont(g);
                                    break;
                                case 17 :
                                    g.setColor( 0x000000 );
                                    setPlainFont(g);
                                    g.drawImage( GeoData.icons[ 17 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 18 :
                                    g.setColor( 0x000000 );
                                    setPlainFont(g);
                                    g.drawImage( GeoData.icons[ 18 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 20 :
                                    g.setColor( 0x000000 );
                                    setPlainFont(g);
                                    g.drawImage( GeoData.icons[ 20 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 21 :
                                    g.setColor( 0x000000 );
                                    setPlainFont(g);
                                    g.drawImage( GeoData.icons[ 21 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 22 :
                                    g.setColor( 0x7F0000 );
                                    setItalicFont(g);
                                    g.drawImage( GeoData.icons[ 22 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 23 :
                                    g.setColor( 0x7F0000 );
                                    setItalicFont(g);
                                    g.drawImage( GeoData.icons[ 23 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 24 :
                                    g.setColor( 0x000000 );
                                    setItalicFont(g);
                                    g.drawImage( GeoData.icons[ 24 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 25 :
                                    g.setColor( 0x000000 );
                                    setItalicFont(g);
                                    g.drawImage( GeoData.icons[ 25 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 26 :
                                    g.setColor( 0x000000 );
                                    setItalicFont(g);
                                    g.drawImage( GeoData.icons[ 26 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 27 :
                                    g.setColor( 0xFF0000 );
                                    setItalicFont(g);
                                    g.drawImage( GeoData.icons[ 27 ], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER );
                                    break;
                                case 29 :
                                    // Categories 29 and 30 are anchored at the bottom of their
                                    // icon, and drawTracks also joins them into lines. Their
                                    // branches set no font, but no label is drawn for them.
                                    g.drawImage( GeoData.icons[ 29 ], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER );
                                    break;
                                case 30 :
                                    g.drawImage( GeoData.icons[ 30 ], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER );
                                    break;
                                default :                                    
                                    g.setColor( 0x7f7f7f );
                                    g.drawRect( screenX - 1, screenY - 1, 3, 3 );
                                    setPlainFont(g);
                            }
                            
                            // А ТУК СЕ ПИШАТ НАИМЕНОВАНИЯТА НА ОБЕКТИТЕ
                            
                            if( i < 29 
                                    && (( zoom >= minZoom && GeoData.scaleDivisor < 4) 
                                    || ( minZoom < 0 && GeoData.scaleDivisor > 16 ) 
                                    || ( minZoom < 1 && GeoData.scaleDivisor < 32 && GeoData.scaleDivisor > 2 )) ) {
                                
                                // A name is drawn when i < 29 and one of three rules holds:
                                // scaleDivisor < 4 (zoom >= minZoom is already true here); minZoom
                                // < 0 with scaleDivisor > 16; or minZoom < 1 with scaleDivisor
                                // between 3 and 31. For example, scaleDivisor 8 with minZoom 0
                                // passes the third rule.
                                g.drawString( categories[i].points[pt].getShortName(), screenX + 4, screenY + 5, Graphics.BASELINE | Graphics.LEFT );
                                
                            }

                            // The altitude appears above the symbol once zoom exceeds minZoom by
                            // more than 2, or always for category 4, provided it is non-negative.
                            // For example, minZoom 1 needs zoom 4 or higher.
                            if( i < 29 && (zoom > minZoom + 2 || i == 4 )
                            && categories[i].points[pt].altitude > -1 ) {
                                
                                setPlainFont(g);
                                
                                g.drawString( "" + categories[i].points[pt].altitude, screenX, screenY - 4, Graphics.BASELINE | Graphics.HCENTER );
                            }
                        }
                    }
                }
            }
        } // конец основного цикла отрисовки обьектов!
        
        // Flags take absolute pixel coordinates, and the pin is stored in world units, so it is
        // converted at the current scale on every paint.
        if( pinX > -1 && pinY > -1 ) {
            drawFlag( g, toScreen( pinX ), toScreen( pinY ), 0xFF00FF );
        }
        
        if (markAX > -1 && markAY > -1) {
            tmpX = toScreen(markAX);
            tmpY = toScreen(markAY);
            
            drawFlag( g, tmpX, tmpY, 0xFF0000 );
            // The letter sits 6 pixels above the point, at the height of the flag's pennant.
            g.drawString( "A", tmpX - viewX, tmpY - viewY - 6, Graphics.BASELINE | Graphics.HCENTER );
        }

        if (markBX > -1 && markBY > -1) {
            tmpX = toScreen(markBX);
            tmpY = toScreen(markBY);

            drawFlag( g, tmpX, tmpY, 0x00FFFF );
            g.drawString( "B", tmpX - viewX, tmpY - viewY - 6, Graphics.BASELINE | Graphics.HCENTER );
        }
        
        // With the setting on, the viewMode 0 branch of drawCompass draws a dial in the middle of
        // the map, without filling the background.
        if (GeoNavigator.showCompass) {
            drawCompass(g);
        }


        /* 
           Маркер курсора мигает:
           в режиме mode == 0 - перекрестие (черное/белое),
           в режиме mode == 1 - зеленый кружок,
           в режиме mode == -1 - красный кружок.
        */

        if( mode == 0 ) {
            // In cross mode the marker is black on three frames out of four and white on every
            // fourth, because frameCounter & 3 is zero once every four paints.
            g.setColor( (++frameCounter & 3) != 0 ? 0 : 0xffffff );
            drawPointMarker( g, 1, cursorX, cursorY, 0 );
        } else {
            // The circle is colored on two frames and white on the next two; green means key 5
            // zooms in (mode 1) and dark red means it zooms out (mode -1).
            int color = ((++frameCounter & 2) != 0) 
                    ? ((mode == 1) ? 0x8F00 : 0x8F0000) 
                    : 0xffffff;
            
            drawPointMarker( g, 0, cursorX, cursorY, color );
        }
        
        
        // писать координаты выбранной точки на экране
        
        if( zoom > 9 ) {
            g.setColor( 0x7f007f );
            setPlainFont(g);

            // At zoom above 9, the world coordinates under the cursor are printed below it. The
            // first line is baseline-anchored at +20 and the second top-anchored at +21, so the
            // two lines stack without overlapping.
            g.drawString( "N:" + Geo.formatLatitude( toWorld( cursorY ) ), cursorX - viewX, cursorY - viewY + 20, Graphics.BASELINE | Graphics.HCENTER );
            g.drawString( "E:" + Geo.formatLongitude( toWorld( cursorX ) ), cursorX - viewX, cursorY - viewY + 21, Graphics.TOP | Graphics.HCENTER );
        }
            
    }

    /**
     * Зажимает прямоугольную область просмотра таким образом, чтобы она всегда
     * оставалась в пределах карты.
     */
    private void clampViewport() {
        // The map spans world 0 to 34200 horizontally and 0 to 20000 vertically, converted to
        // pixels at the current scale. For example, at scaleDivisor 8 and zoom 1 the width is 4275
        // pixels, so a 240-pixel window can start at viewX 4035 at most.
        if (viewX < 0) {
            viewX = 0;
        } else if ((viewX + width) > toScreen(34200)) {
            viewX = toScreen(34200) - width;
        }

        if (viewY < 0) {
            viewY = 0;
        } else if ((viewY + height) > toScreen(20000)) {
            viewY = toScreen(20000) - height;
        }
    }

    /**
     * Процедура для обработки MIDP-команд.
     */
    public final void commandAction( Command command, Displayable d ) {
        // The refresh timer is cancelled before exiting, so no scheduled repaint runs against a
        // closing application.
        if( command == GeoNavigator.exitCommand ) {
            if( refreshTimer != null ) { refreshTimer.cancel(); }
            
            navigator.exitApp();
        } else if( command == GeoNavigator.orientCommand ) {
            new CategoryList();
        } else if( command == GeoNavigator.mapCommand || command == GeoNavigator.backCommand ) {
            
            // Map and back share this branch: both restore the map menu and viewMode 0.
            setMainCommands();
        } else if( command == GeoNavigator.dataCommand ) {
            
            new PositionForm( "Азимут", "", -1, lastAzimuth, -1, -1, navigator );
            repaint();
        } else if( command == GeoNavigator.zoomInCommand ) {
                zoomIn();
        } else if( command == GeoNavigator.zoomOutCommand ) {
                zoomOut();
        } else if( command == GeoNavigator.azimuthCommand ) {
            setCompassCommands();
        } else if( command == GeoNavigator.coordinatesCommand ) {
                // Same effect as the pound key in map mode: pin the cursor's world position, then
                // open the coordinates form.
                pinX = toWorld( cursorX );
                pinY = toWorld( cursorY );
                findNearestName();
        } else if( command == GeoNavigator.infoCommand ) {
            navigator.showInfo();
        } else if( command == GeoNavigator.settingsCommand ) {
            new SettingsScreen(navigator);
        }
        
        // Runs for every command, including ones that match no branch above.
        navigator.selectedCommand = command;
    }

    /**
     * Touch input is ignored; navigation works only through keys and commands.
     */
    public final void pointerPressed( int x, int y ) {
        // реакция на тапане не е имплементирана
    }
    
    /**
     * Nothing happens on press. The key acts first after 300 ms and then every 100 ms while held,
     * and keyReleased adds one final action. For example, a key held for 550 ms acts at 300, 400
     * and 500 ms and again on release, four times in all, while a quick tap acts once.
     */
    public final void keyPressed(final int keyCode) {
        if (keyTask != null) {
            keyTask.cancel();
        }
        
        // автоповтор при удержании клавиши
        keyTask = new TimerTask() {
            int code = keyCode;
            public final void run() {
                handleKey(code);
            }
        };
        
        // The task runs on the timer's thread, not in the key event call.
        keyTimer.schedule(keyTask, 300, 100);
        
    }
    
    public final void keyReleased(int keyCode) {
        // The key is handled before the repeat task is cancelled, which gives every press at least
        // one action, even if released before 300 ms.
        handleKey(keyCode);
        
        if (keyTask != null) {
            keyTask.cancel();
            keyTask = null;
        }
    }
    
    /**
     * Keys 0 to 9 map to actions 0 to 9, star to -1 and pound to -2. Arrows map to 12, 14, 16 and
     * 18 (up, left, right, down), doubling the keypad digits 6, 7, 8 and 9 placed in the same
     * directions, and fire maps to 10. Any other key returns with no clamp and no repaint.
     */
    public final void handleKey(int i) {
        // реакция на нажатие клавиш
        
        switch( i ) {
            case KEY_NUM0: applyAction(0); break;
            case KEY_NUM1: applyAction(1); break;
            case KEY_NUM2: applyAction(2); break;
            case KEY_NUM3: applyAction(3); break;
            case KEY_NUM4: applyAction(4); break;
            case KEY_NUM5: applyAction(5); break;
            case KEY_NUM6: applyAction(6); break;
            case KEY_NUM7: applyAction(7); break;
            case KEY_NUM8: applyAction(8); break;
            case KEY_NUM9: applyAction(9); break;
            case KEY_STAR: applyAction(-1); break;
            case KEY_POUND: applyAction(-2); break;
            default :
                
                switch( getGameAction( i ) ) {
                    case Canvas.FIRE: applyAction(10); break;
                    case Canvas.LEFT: applyAction(14); break;
                    case Canvas.RIGHT:  applyAction(16); break;
                    case Canvas.UP:   applyAction(12); break;
                    case Canvas.DOWN:   applyAction(18); break;
                    default: return;
                }
                break;
        }
        
        // Every handled key clamps first, because the panning and cursor rules in applyAction can
        // push the viewport past the map edges.
        clampViewport();
        repaint();
    }


    /**
     * Draws lines from the tip to the window center and to four points two pixels around it,
     * giving a thicker wedge than a single line.
     */
    private void drawNeedle(int color, Graphics g, int x, int y) {
        g.setColor(color);
        g.drawLine(x, y, halfWidth, halfHeight); 
        g.drawLine(x, y, halfWidth - 2, halfHeight - 2); 
        g.drawLine(x, y, halfWidth - 2, halfHeight + 2); 
        g.drawLine(x, y, halfWidth + 2, halfHeight - 2); 
        g.drawLine(x, y, halfWidth + 2, halfHeight + 2); 
    }
       
    /**
     * Draws the last entry of the icon table, centered on the given point.
     */
    private static void drawLastIcon(Graphics g, int x, int y) {
        int len = GeoData.icons.length;
        g.drawImage(GeoData.icons[len - 1], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
    

    /**
     * center is the drawing angle at which the "0" mark is placed, and mark a goes at center - a,
     * so marks run clockwise. Points use x = cos and y = -sin around the window center, so with
     * center 90 the 0 mark is at the top and 90 is on the right. Compass mode adds the background,
     * an inner disc and the azimuth text.
     */
    private void drawDial(Graphics g, int center, int r) {
        if (viewMode == 1) {
            g.setColor(0xcfffcf);
            g.fillRect(0, 0, width, height);

            g.setColor( 0xffffff );
            fillCircle(g, halfWidth, halfHeight, r/2, 0xffffff);
            g.setColor( 0x000000 );

            // The shown azimuth is center - 90, normalized by Geo, and it is stored in lastAzimuth
            // so the azimuth form opens with the value on screen.
            int angle = Geo.normalizeDegrees(center -90);
            setBoldFont( g );
            g.drawString("азимут:" + angle, width, 10, Graphics.BASELINE | Graphics.RIGHT);
            lastAzimuth = angle;
            
            
            g.setStrokeStyle( Graphics.DOTTED );         
            drawCircle(g, halfWidth, halfHeight, r/2, 0x000000);
        }

        setPlainFont( g );
        g.setStrokeStyle(Graphics.SOLID);
        
        g.setColor(0x008000);
        // The vertical axis is always drawn; the horizontal axis is drawn only when viewMode is 4.
        if (viewMode == 4) g.drawLine(0, halfHeight, width, halfHeight);
        g.drawLine(halfWidth, 0, halfWidth, height);
        for (int a = 0; a < 360; a += 30) {
            
            int angle = center - a;

            
            
            // Each mark is a radial tick running from r-5 to r+5, with its number placed at r+10.
            // This uses the same /2000 scaling as pointX and pointY.
            int triX1 = (r - 5) * trig.sin(angle) / 2000;
            int triY1 = (r - 5) * trig.cos(angle) / 2000;
            int triX2 = (r + 5) * trig.sin(angle) / 2000;
            int triY2= (r + 5) * trig.cos(angle) / 2000;
            
            g.drawLine(halfWidth + triY1, halfHeight - triX1, halfWidth + triY2, halfHeight - triX2);
            
            triX1 = (r + 10) * trig.sin(angle) / 2000;
            triY1 = (r + 10) * trig.cos(angle) / 2000;
            
            g.drawString(a + "", halfWidth + triY1, halfHeight - triX1 + 2, Graphics.BASELINE | Graphics.HCENTER);
        }
        
        
    }

    private void drawCompass(Graphics g) {
        // For example, in a 240x320 window with a 14-pixel font height and 20-pixel "WW" width,
        // size = 240 - 20 - 2 = 218 and r = 109.
        int size = Math.min(width, height) - Math.max(fontHeight, labelWidth) - 2;
        int r = size / 2;
        final int INSIDE_R = size - 15;
        final int NEEDLE_TOP_R = size - 10;

        if (viewMode == 1) {
            // положение стрелок зависит от текущего времени суток
            int t = 90 + (calendar.get( Calendar.HOUR_OF_DAY ) * 60 + calendar.get( Calendar.MINUTE )) * 25 / 100;
            int northAngle = Geo.normalizeDegrees(t + headingOffset);
            drawDial(g, northAngle, size - 5);

            int northY = pointY(northAngle, NEEDLE_TOP_R);
            int northX = pointX(northAngle, NEEDLE_TOP_R);
            drawNeedle(0x0000ff, g, northX, northY);
            g.setFont(smallFont);
            g.setColor(0x000000);

            g.drawString("N", northX, northY + 4, Graphics.BASELINE | Graphics.HCENTER);

            // The S needle sits opposite the N needle, 180 degrees from it, before the same offset
            // is applied.
            t += 180;
            int southAngle = Geo.normalizeDegrees(t + headingOffset);
            int southY = pointY(southAngle, NEEDLE_TOP_R);
            int southX = pointX(southAngle, NEEDLE_TOP_R);
            drawNeedle(0xff0000, g, southX, southY);
            g.setColor(0x000000);
            g.drawString("S", southX, southY + 4, Graphics.BASELINE | Graphics.HCENTER);

            // The green line and icon follow only headingOffset, not the time of day, so they turn
            // only with the heading keys.
            int eastAngle = 90 + headingOffset;
            int eastY = pointY(eastAngle, size + 5);
            int eastX = pointX(eastAngle, size + 5);
            g.setColor(0x00ff00);
            g.drawLine(halfWidth, halfHeight, eastX, eastY);
            drawLastIcon(g, eastX, eastY);
            fillCircle(g, halfWidth, halfHeight, 3, 0x808080);

            // center is southAngle - 180, which is the north angle before normalization. Bearing
            // flags are placed at center minus the bearing, on the inner radius.
            int center = southAngle - 180;

            if (bearingMarkA > -1) {
                int flagAY = pointY(center - bearingMarkA, INSIDE_R);
                int flagAX = pointX(center - bearingMarkA, INSIDE_R);
                // viewX/viewY are added because drawFlag subtracts them; this lets the flag land
                // on window-relative dial coordinates.
                drawFlag(g, viewX + flagAX, viewY + flagAY, 0xff0000);
            }

            if (bearingMarkB > -1) {
                int flagBY = pointY(center - bearingMarkB, INSIDE_R);
                int flagBX = pointX(center - bearingMarkB, INSIDE_R);
                drawFlag(g, viewX + flagBX, viewY + flagBY, 0x00ffff);
            }
            return;
        }
        
        if (viewMode == 0) {
            // In the map overlay the dial is fixed with 0 at the top, and the compass letters are
            // drawn just outside radius r.
            drawDial(g, 90, size - 5);
        
            g.setFont( smallFont );
            g.setColor( 0 );
        
            g.drawString( "N", halfWidth, halfHeight - r - 2, Graphics.BASELINE | Graphics.HCENTER );
            g.drawString( "S", halfWidth, halfHeight + r + fontHeight + 2, Graphics.BASELINE | Graphics.HCENTER );
        
            g.drawString( "E", halfWidth + r + 2, halfHeight + fontHeight/2, Graphics.BASELINE | Graphics.LEFT );
            g.drawString( "W", halfWidth - r - 2, halfHeight + fontHeight/2, Graphics.BASELINE | Graphics.RIGHT  );


            calendar.setTime( new Date( System.currentTimeMillis() ) );
            int h = calendar.get( Calendar.HOUR_OF_DAY );
            int m = calendar.get( Calendar.MINUTE );
            // The icon moves clockwise from the top by a quarter degree per minute. For example,
            // at 12:00 t = 180 and the angle is -90, which places the icon at the bottom of the
            // dial.
            int t = (h * 60 + m) * 25 / 100;
            int center = 90 - t;


            int centerY = pointY(center, size + 4);
            int centerX = pointX(center, size + 4);

            drawLastIcon(g, centerX, centerY);
        }
    }



    /**
     * Takes absolute pixel coordinates and draws a filled circle with an outline of radius dia/2;
     * for example, diameter 9 gives radius 4, a 9x9 box. The font is bold for diameters above 4,
     * so names in categories 0 to 2 are bold and category 3 is plain.
     */
    private void drawRing(Graphics g, int colorA, int colorB, int tmpX, int tmpY, int dia) {
        fillCircle(g, tmpX - viewX, tmpY - viewY, dia / 2, colorA);
        drawCircle(g, tmpX - viewX, tmpY - viewY, dia / 2, colorB);
        
        if (dia > 4) {
            setBoldFont(g);
        } else {
            setPlainFont(g);
        }
    }
    
    /**
     * Takes absolute pixel coordinates and skips drawing beyond a 10-pixel margin outside the
     * window. Type 0 draws a radius-4 circle in the given color; any other type draws an 11-pixel
     * cross in the color already set by the caller.
     */
    private void drawPointMarker( Graphics g, int type, int x, int y, int color ) {
        if( x >= viewX - 10 && y >= viewY - 10 && x < viewX + width + 10 && y < viewY + height + 10 ) {
            if( type == 0 ) {
                drawCircle(g, x - viewX, y - viewY, 4, color);
            } else {
                g.drawLine( x - viewX - 5, y - viewY, x - viewX + 5, y - viewY );
                g.drawLine( x - viewX, y - viewY - 5, x - viewX, y - viewY + 5 );
            }
        }
    }
    
    /**
     * Takes absolute pixel coordinates. A 6-pixel pole rises from the point, with a 4x3 pennant at
     * its top, filled in the given color and outlined in black.
     */
    private void drawFlag( Graphics g, int x, int y, int color ) {
        if( x >= viewX - 10 && y >= viewY - 10 && x < viewX + width + 10 && y < viewY + height + 10 ) {
            g.setColor( color );
            g.fillRect( x - viewX, y - viewY - 6, 4, 3 );
            g.setColor( 0 );
            g.drawLine( x - viewX, y - viewY, x - viewX, y - viewY - 6 );
            g.drawRect( x - viewX, y - viewY - 6, 4, 3 );
        }
    }
    
    private void addZoomCommands() {
        addCommand(GeoNavigator.zoomInCommand);
        addCommand(GeoNavigator.zoomOutCommand);
    }
    
    private void removeZoomCommands() {
        removeCommand(GeoNavigator.zoomInCommand);
        removeCommand(GeoNavigator.zoomOutCommand);
    }
    
    private void swapToBackCommands() {
        removeCommand(GeoNavigator.exitCommand);
        addCommand(GeoNavigator.backCommand);
    }
    
    /**
     * Restores the map menu. It adds exit and the zoom commands, removes the compass-only map,
     * data and back commands, switches to viewMode 0 and repaints.
     */
    private void setMainCommands() {
        addCommand(GeoNavigator.orientCommand);
        removeCommand(GeoNavigator.mapCommand);
        removeCommand(GeoNavigator.dataCommand);
        addCommand(GeoNavigator.azimuthCommand);
        addCommand(GeoNavigator.infoCommand);
        addCommand(GeoNavigator.exitCommand);
        addCommand(GeoNavigator.settingsCommand);
        addCommand(GeoNavigator.coordinatesCommand);
        removeCommand(GeoNavigator.backCommand);
        addZoomCommands();
        viewMode = 0;
        repaint();
    }
    
    /**
     * Shows the compass menu. It swaps exit for back and drops the zoom and map-only commands.
     * headingOffset is reset, so the compass always opens unrotated.
     */
    private void setCompassCommands() {
        addCommand(GeoNavigator.mapCommand);
        addCommand(GeoNavigator.dataCommand);
        removeCommand(GeoNavigator.azimuthCommand);
        removeCommand(GeoNavigator.orientCommand);
        removeCommand(GeoNavigator.coordinatesCommand);
        swapToBackCommands();
        removeZoomCommands();
        viewMode = 1;
        headingOffset = 0;
        repaint();
    }

    /**
     * The cursor is converted to world units before the scale changes and back afterwards, so it
     * stays on the same spot. scaleDivisor is halved while above 1, resetting zoom to 1; only at
     * divisor 1 does zoom grow, up to 12. For example, at divisor 4, pixel 1000 is world 4000,
     * which becomes pixel 2000 at divisor 2. Integer division can shift the cursor a pixel at
     * higher zooms.
     */
    private void zoomIn() {
        centerX = cursorX; 
        centerY = cursorY;
        
        cursorX = toWorld( cursorX );
        cursorY = toWorld( cursorY );
        if( GeoData.scaleDivisor > 1 ) { 
            zoom = 1;
            GeoData.scaleDivisor /= 2;
        } else if( GeoData.scaleDivisor == 1 ) { 
            zoom++; 
        }
        if( zoom > 12 ) { zoom = 12; }

        cursorX = toScreen( cursorX );
        cursorY = toScreen( cursorY );
        centerX = cursorX;
        centerY = cursorY;
        
        // The new viewport is centered on the cursor's new pixel position and then clamped.
        updateOffset();
        
        repaint();
    }
    
    /**
     * Undoes zoom steps first; only at zoom 1 does scaleDivisor double, capped at 64. As in
     * zoomIn, the cursor is kept in world units across the change.
     */
    private void zoomOut() {
        centerX = cursorX; 
        centerY = cursorY;
        
        cursorX = toWorld( cursorX );
        cursorY = toWorld( cursorY );
        if( zoom < 1 ) { zoom = 1; }
        if( zoom == 1 ) {
            GeoData.scaleDivisor *= 2;
            if( GeoData.scaleDivisor > 64 ) { GeoData.scaleDivisor = 64; }
        } else { 
            zoom--;
        }
        
        cursorX = toScreen( cursorX );
        cursorY = toScreen( cursorY );
        centerX = cursorX;
        centerY = cursorY;

        System.out.println( GeoData.scaleDivisor );
                
        // On reaching divisor 8, the "0" data set is requested with mode 0. tileX is set to -1 so
        // that the next paint at divisor 2 or 4 requests its tile again, even if it is the same
        // one.
        if( GeoData.scaleDivisor == 8 ) {
            navigator.loadData( "0", "", 0 ); tileX = -1;
        }
        
        updateOffset();
        
        repaint();
    }
    
    /**
     * In map mode, arrows move the cursor by stepSize pixels. Keys 5 and fire act according to
     * mode, and digits 1 to 4 and 6 to 9 pan the window 30 pixels toward their keypad position. In
     * compass mode, keys only rotate headingOffset or switch screens.
     */
    private void applyAction(int itemIndex) {
        if( viewMode == 0 ) {
            switch(itemIndex) {
                case -1 :
                    setCompassCommands();
                    break;
                case -2 :
                    pinX = toWorld( cursorX );
                    pinY = toWorld( cursorY );
                    findNearestName();
                    
                    break;
                case 5 :
                    if( mode == 1 ) {
                        zoomIn();
                    } else if( mode == 0 ) {
                        stepSize++;
                        // Cycles the cursor step through 1 to 10 pixels, so the eleventh press
                        // returns it to 1.
                        if( stepSize == 11 ) { stepSize = 1; }
                    } else if( mode == -1 ) {
                        zoomOut();
                    }
                    
                    break;
                case 16 :
                    cursorX += stepSize;
                    
                    break;
                case 14 :
                    cursorX -= stepSize;
                    
                    break;
                case 12 :
                    cursorY -= stepSize;
                    
                    break;
                case 18 :
                    cursorY += stepSize;
                    
                    break;          
                case 10  :
                    if( mode == 1 ) {
                        zoomIn();
                    } else if( mode == 0 ) {
                        pinX = toWorld( cursorX );
                        pinY = toWorld( cursorY );
                        findNearestName();
                    } else if( mode == -1 ) {
                        zoomOut();
                    }
                    
                    break;
                case 0 :
                    mode--;
                    // Wraps -2 back to 1, so mode runs 1, 0, -1, 1.
                    if( mode < -1 ) { mode = 1; }
                    
                    break;
                case 1 :
                    viewX -= 30; viewY -= 30;
                    
                    break;
                case 2 :
                    viewY -= 30;
                    
                    break;
                case 3 :
                    viewX += 30; viewY -= 30;
                    
                    break;
                case 4 :
                    viewX -= 30;
                    
                    break;
                case 6 :
                    viewX += 30;
                    
                    break;
                case 7 :
                    viewX -= 30; viewY += 30;
                    
                    break;
                case 8 :
                    viewY += 30;
                    
                    break;
                case 9 :
                    viewX += 30; viewY += 30;
                    
                    break;
            }
            
            if( (itemIndex > 0 && itemIndex < 5) || 
                    (itemIndex > 5 && itemIndex < 10) ) {
                // After panning, the cursor jumps to the window center. If clampViewport then
                // pulls the viewport back at a map edge, the cursor is no longer centered.
                cursorX = viewX + width/2;
                cursorY = viewY + height/2;
                return;
            } else {
                // When the cursor leaves the window, the window shifts 30 pixels that way and the
                // cursor jumps to its center. For example, a cursor at viewX - 1 moves the view 30
                // pixels left.
                if( cursorX < viewX ) { viewX -= 30; cursorX = viewX + width/2; }
                if( cursorX > viewX + width ) { viewX += 30; cursorX = viewX + width/2; }
                if( cursorY < viewY ) { viewY -= 30; cursorY = viewY + height/2; }
                if( cursorY > viewY + height ) { viewY += 30; cursorY = viewY + height/2; }
            }
        } else if( viewMode == 1 ) {
            switch(itemIndex) {
                case -1 :
                    setMainCommands();
                    break;
                case -2 :                                        
                    new PositionForm( "Азимут", "", -1, lastAzimuth, -1, -1, navigator );
                    break;
                case 16 :
                    // Arrows turn by 3 degrees, keys 1 and 3 by 1, keys 4 and 6 by 5, and keys 7
                    // and 9 by 15. Up, down, 2 and 8 flip the dial by 180 degrees.
                    headingOffset -= 3;
                    break;
                case 14 :
                    headingOffset += 3;
                    break;
                case 12 :
                    headingOffset += 180;                    
                    break;
                case 18 :
                    headingOffset += 180;
                    break;
                case 1:
                    headingOffset++;
                    break;
                case 2:
                    headingOffset += 180;
                    break;
                case 3:
                    headingOffset--;
                    break;
                case 4:
                    headingOffset += 5;
                    break;
                case 6:
                    headingOffset -= 5;
                    break;
                case 7:
                    headingOffset += 15;
                    break;
                case 8:
                    headingOffset += 180;
                    break;
                case 9:
                    headingOffset -= 15;
                    break;
            }
            // Keeps the offset in the range Geo uses for degrees, so repeated turns do not grow
            // without limit.
            headingOffset = Geo.normalizeDegrees(headingOffset);            
        }
    }
    
    private void drawGrid(Graphics g) {
        // устанавливаем цвет для сетки
        g.setColor( 0x7fff7f );
        // Grid lines are dotted; drawTracks and paint reset the stroke to solid before their own
        // drawing.
        g.setStrokeStyle( Graphics.DOTTED );
        
        int km = 1;
        if( GeoData.scaleDivisor > 2 ) { km = 10; }
        
        // The spacing in pixels is km*60*zoom/scaleDivisor. For example, divisor 1 with zoom 3
        // gives 180, and divisor 8 with zoom 1 gives 10*60/8 = 75.
        int step = km*60*zoom/GeoData.scaleDivisor;
        
        // рисуем вертикальные линии
        for( int x = 0; x < toScreen( 34200 ); x += step ) {
            if( x >= viewX && x < viewX + width ) {
                g.drawLine( x - viewX, 0, x - viewX, height );
            }
        }
        
        // рисуем горизонтальные линии
        for( int y = toScreen( 20000 ); y >= 0; y -= step ) {
            if( y >= viewY && y < viewY + height ) {
                g.drawLine( 0, y - viewY, width, y - viewY );
            }
        }
    }

    private static void setPlainFont(Graphics g) {
        // Each call asks Font.getFont for the font, so callers can switch style freely between
        // draw calls.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    private static void setBoldFont(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    }
    
    private static void setItalicFont(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
    }

    /**
     * Рисует окружность с центром (x0, y0).
     */
    private static void drawCircle(Graphics g, int x0, int y0, int radius, int color) {
        // A bounding box of 2r+1 puts the center on a whole pixel. For example, radius 4 gives a
        // 9x9 box starting at x0-4.
        int sz = radius*2 + 1;
        g.setColor(color);
        g.drawArc(x0 - radius, y0 - radius, sz, sz, 0, 360);
    }

    /**
     * Рисует закрашенный круг с центром (x0, y0).
     */
    private static void fillCircle(Graphics g, int x0, int y0, int radius, int color) {
        // Uses the same 2r+1 box as drawCircle, so a fill and an outline with the same radius
        // coincide.
        int sz = radius*2 + 1;
        g.setColor(color);
        g.fillArc(x0 - radius, y0 - radius, sz, sz, 0, 360);
    }

    /**
     * Экранная X-координата точки на расстоянии r от центра окна под углом center.
     */
    private int pointX(int center, int r) {
        // Angles are counted counterclockwise from the right, so 0 points right and 90 points up.
        return halfWidth + r * trig.cos(center) / 2000;
    }

    /**
     * Экранная Y-координата точки на расстоянии r от центра окна под углом center.
     */
    private int pointY(int center, int r) {
        // Subtracts because screen y grows downward while the sine is positive above the center.
        return halfHeight - r * trig.sin(center) / 2000;
    }

    private static int toScreen(int world) {
        // Multiplies before dividing to keep precision. For example, world 17100 at zoom 1 and
        // divisor 8 gives 2137, the half being dropped.
        return zoom * world / GeoData.scaleDivisor;
    }

    private static int toWorld(int screen) {
        // The inverse of toScreen. Because both round down, a round trip can lose up to
        // scaleDivisor/zoom world units.
        return screen * GeoData.scaleDivisor / zoom;
    }
    
    private void drawTracks(Graphics g) {
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor( 0xFF00FF ); 
        
        // Category 29 is drawn as a solid magenta line and category 30 as a dotted green line.
        drawRoute(29, g);
        
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor( 0x3f7f00 );
        
        drawRoute(30, g);
    }
    
    private void drawRoute(int category, Graphics graphics) {
        int startX = -1;
        int startY = -1;        
        
        // Joins up to 99 consecutive points in order and stops at the first null. The start starts
        // at -1, so the first point only seeds the line; a previous point at pixel 0 also
        // suppresses its segment.
        for( int i = 0; i < 99; i++ ) {
            if( GeoData.instance.categories[ category ].points[ i ] == null ) { return; }
            
            int endX = toScreen( GeoData.instance.categories[ category ].points[ i ].longitude  );
            int endY = toScreen( GeoData.instance.categories[ category ].points[ i ].latitude );
            
            // A segment is drawn when either end lies within 60 pixels of the window, so lines
            // that enter from off-screen still appear.
            if( startX > 0 && startY > 0 && 
               (((startX >= viewX - 60) && (startX < viewX + width + 60) &&
                    (startY >= viewY - 60) && (startY < viewY + height + 60)) || (
                   (endX >= viewX - 60) && (endX < viewX + width + 60) &&
                    (endY >= viewY - 60) && (endY < viewY + height + 60))) )
            {
                graphics.drawLine( startX - viewX, startY - viewY, endX - viewX, endY - viewY );
            }
            
            startX = endX; startY = endY;
        }
        
    }
    
    
    /**
     * Grows a square search box around the cursor's world position, from radius 0 to 59 world
     * units. It averages the known heights of contour vertices and category points inside the box.
     * The first point name met is kept for all later radii.
     */
    private void findNearestName() {
        // поиск ближайших объектов маркеру
        int sum = 0;
        String name = "";
        Category[] categories = GeoData.instance.categories;
        int pointCount = 0;
        String approx = "";
        int radius = 0;
        
        for( ; radius < 60; radius++ ) {
            
            // Counts restart at each radius, so the final average uses only the last box examined.
            sum = 0; pointCount = 0;
            
            // сначала - высоты
            for( int i = 0; i < GeoData.instance.layers[0].entries.length; i++ ) {
                for( int pt = 0; pt < GeoData.instance.layers[0].entries[i].vertices.length; pt++ ) {
                    tmpX = GeoData.instance.layers[0].entries[i].vertices[pt].x;
                    tmpY = GeoData.instance.layers[0].entries[i].vertices[pt].y;
                    
                    if( tmpX >= toWorld( cursorX ) - radius && tmpY >= toWorld( cursorY ) - radius
                            && tmpX <= toWorld( cursorX ) + radius && tmpY <= toWorld( cursorY ) + radius ) {
                        int value = GeoData.instance.layers[0].entries[i].level;
                        if( value > -1 ) {
                            pointCount++;
                            sum += value;
                        }
                    }
                }
            }
            
            // еще разок - по объектам категорий
            int total = categories.length - 2;
            objects: for( int i = 0; i < total; i++ ) {
                for( int pt = 0; pt < categories[i].points.length; pt++ ) {
                    if( categories[i].points[pt] != null ) {
                    
                        tmpX = categories[i].points[pt].longitude;
                        tmpY = categories[i].points[pt].latitude;
                    
                        if( tmpX >= toWorld( cursorX ) - radius && tmpY >= toWorld( cursorY ) - radius
                                && tmpX <= toWorld( cursorX ) + radius && tmpY <= toWorld( cursorY ) + radius ) {
                            // точка - в радиусе поиска
                        
                            if( name == "" ) { name = categories[i].points[pt].name; }
                        
                            int value = categories[i].points[pt].altitude;
                            if( value > -1 ) {
                                pointCount++;
                                sum += value;
                            
                                // нашли обьект - дальше не смотрим (для точных)
                                if( radius == 0 ) { pointCount = 1; sum = value; break objects; }
                            }
                        
                        }
                    }
                }
            }
            
            // Stops once the count exceeds radius/6. For example, radius 12 needs at least 3
            // values, and radius 0 needs one exact hit.
            if( pointCount > radius/6 || (pointCount == 1 && radius == 0) ) { break; }
            
            // Reached only when the search widens, so any name found afterwards is shown with "~ "
            // as approximate.
            approx = "~ ";
        }
        
        int value = -1;
        if( pointCount > 0 ) { value = sum/pointCount; }
        
        if( name == "" ) {
            name = "курсор";
        } else {
            name = approx + name;
        }
        
        // Latitude is passed before longitude, and an average of -1 means no height was found
        // nearby.
        new PositionForm( "Координати", name, value, -1, toWorld( cursorY ), toWorld( cursorX ), navigator );
    }
    
    
    
    private String formatCoords(int x, int y) {
        // Overwrites tileX/tileY with the coordinates it formats, which affects the next
        // tile-change check in paint.
        tileX = x; tileY = y;
        // Each coordinate becomes hexadecimal, padded with "000" and cut to its last four digits,
        // then upper-cased. For example, 12000 and 500 become "2EE0.01F4"; values of 0x10000 or
        // more keep only their lowest four hex digits.
        String x1 = "000" + Integer.toHexString( x );
        x1 = x1.substring( x1.length() - 4 );
        String y1 = "000" + Integer.toHexString( y );
        y1 = y1.substring( y1.length() - 4 );
        
        return (x1 + "." + y1).toUpperCase();
    }
    
    /**
     * Integer division rounds the tile origin down to a multiple. For example, 12345 gives 12000
     * here and 12000 in snapTo500, while 12600 gives 12000 and 12500.
     */
    private static int snapTo1000(int point) { return point/1000*1000; }
    
    private static int snapTo500(int point) { return point/500*500; }
    
}
