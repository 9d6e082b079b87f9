import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Главен клас на приложението mGeoNavigator
 */
public class GeoNavigator extends MIDlet {
     // КОНСТАНТИ: команди за формите и опции на менюто
    private static GeoNavigator instance = null; // инстанция на програмата
    private RecordStore recordStore = null; // за записване на настройки в паметта на телефона
    Command selectedCommand; // текуща избрана команда
    /**
     * Lower priority numbers mark more important commands. Equal values, such as the three
     * commands at 8, leave their relative order to the device.
     */
    final static Command backCommand = new Command("Назад", Command.BACK, 1); // команда за връщане обратно
    final static Command orientCommand = new Command("Ориентир", Command.ITEM, 2); // ориентир
    final static Command zoomInCommand = new Command("Приближи", Command.ITEM, 3); // приближава картата
    final static Command zoomOutCommand = new Command("Отдалечи", Command.ITEM, 4); // отдалечава
    final static Command dataCommand = new Command("Данни", Command.ITEM, 5); // данни
    final static Command pointACommand = new Command("=Репер A", Command.ITEM, 5); // задава репер А
    final static Command pointBCommand = new Command("=Репер B", Command.ITEM, 6); // задава репер B
    final static Command coordinatesCommand = new Command("Координати", Command.ITEM, 7); // координати
    final static Command bindCommand = new Command("Привързване", Command.ITEM, 8); // привързване
    final static Command distancesCommand = new Command("Разстояния", Command.ITEM, 8); // разстояния
    final static Command transitionsCommand = new Command("Преходи", Command.ITEM, 8); // преходи
    final static Command clearCommand = new Command("Изчисти", Command.ITEM, 9); // изчистване
    final static Command mapCommand = new Command("Карта", Command.ITEM, 11); // карта
    final static Command azimuthCommand = new Command("Азимут", Command.ITEM, 12); // азимут
    final static Command infoCommand = new Command("Инфо", Command.ITEM, 16); // за програмата
    final static Command exitCommand = new Command("Изход", Command.ITEM, 20); // излизане от програмата
    final static Command selectCommand = new Command("Избери", Command.ITEM, 1); // избор на обект
    final static Command searchCommand = new Command("Търси", Command.ITEM, 2); // търсене на обект
    final static Command okCommand = new Command("Ok", Command.ITEM, 1); // потвърждение
    final static Command settingsCommand = new Command("Настройки", Command.ITEM, 18); // за настройки
    final static Command deleteCommand = new Command("Изтрий", Command.ITEM, 19); // за изтриване
    final static Command routeCommand = new Command("маршрут", Command.ITEM, 20); // маршрут
    final static Command trackCommand = new Command("следа", Command.ITEM, 21); // следа
    final static Command addToRouteCommand = new Command("Добави в маршрут", Command.ITEM, 22); // добавяне в маршрут
    final static Command addToTrackCommand = new Command("Добави в следа", Command.ITEM, 23); // добавяне в следа
    final static Command deleteRouteCommand = new Command("Изтрий маршрут", Command.ITEM, 24); // изтриване на маршрута
    final static Command deleteTrackCommand = new Command("Изтрий следа", Command.ITEM, 25); // изтриване на следата
    MapCanvas mainScreen; // екран на картата
    // променливи за настройки
    static boolean showGrid = true;
    static boolean showContours = false;
    static boolean showCompass = false;
    static boolean showTracks = false;
    static boolean showRouteInfo = false;
    static boolean fullScreen = false;
    static boolean showLinks = true;
    /**
     * loadData sets this to true before loading links, and loadLinks clears it on any failure.
     */
    static boolean linksLoaded = true; // false, ако зареждането на връзките е неуспешно
    /**
     * Конструктор, създава класът с данни и зарежда настройките.
     */
    public GeoNavigator() { // конструктор
        // This must come before loadSettings and loadData, because both fill
        // GeoData.instance.categories.
        new GeoData(); // създава класа с данни
        instance = this;
        loadSettings(); // зарежда настройките
        // With mode 0 neither link branch in loadData runs, so only the points from resource /0.0
        // are read here.
        loadData("0", "", 0); // зарежда данните
    } // конструктор
    /**
     * @return инстанция на тази програма
     */
    static GeoNavigator getInstance(){ // return the instance of GeoNavigator MIDlet
        return instance;
    } // getInstance
    /**
     * Показва информацията на даден ориентир
     * @param point - ориентир
     */
    public final void showPoint(Waypoint point) { // показва информацията на даден ориентир 
        // Calls made while any other command is selected are ignored.
        if (selectedCommand == orientCommand) { // показва информацията на даден ориентир 
            Display.getDisplay(this).setCurrent(mainScreen);
            showPointData(point);
        } // if
    } // show point info
    /**
     * Метод унаследен от MIDP
     */
    protected void destroyApp(boolean unconditional) { // метод на MIDP
    } // destroyApp
    /**
     * Метод унаследен от MIDP
     */
    protected void pauseApp() { // метод на MIDP
    } // pauseApp
    /**
     * Метод унаследен от MIDP
     */
    protected void startApp() { // метод на MIDP
        // startApp runs again after every pause, so the existing canvas and its state are kept.
        if (mainScreen == null) // при продължаване след пауза екранът на картата се запазва
            mainScreen = new MapCanvas(this); // създава екрана на картата
    } // startApp
    /**
     * Показва информацията за програмата
     */
    final public void showInfo(){ // ИЗОБРАЗЯВА ИНФОРМАЦИЯ
        new AboutForm("Инфо", "mGeoNavigator-BG 2009-2.4\n" + 
                "Разпространява се безплатно.\n" +
                "Моля, ако харесвате тази програма, изпратете 2 лв като SMS с текст \"pay mgn\" на номер 1924. \n" +
                "Вижте инструкцията за ползване от:\n" +
                "www.mobile-apps.example\n" + 
                "\u00A9 Petar Georgiev\n" + 
                "author@mail.example", this);
} // showInfo, показва информацията за програмата
    /**
     * Спиране на програмата
     */
    public final void exitApp() { // спиране на програмата
        destroyApp(true);
        notifyDestroyed();
        // Cleared last, so getInstance returns null once the application has been destroyed.
        instance = null;
    } // exitApp
    /**
     * Показва местоположението на дадена точка
     * @param point - ориентир
     */
    final void showPointData(Waypoint point) { // показва местоположението на дадена точка
        new PositionForm("Гео данни:", point.name, point.altitude,
                -1, point.latitude, point.longitude, this);
        mainScreen.startTracking(point);
    } // showPointData
    /**
     * Записване на настройките
     */
    public final void saveSettings() {
        // The store is deleted first so that the new one holds exactly one record. That record
        // gets id 1, which is the id loadSettings reads.
        try { RecordStore.deleteRecordStore("mGeoNavigator.set"); } catch (Exception e) {}
        try {  recordStore = RecordStore.openRecordStore("mGeoNavigator.set", true); } catch (Exception e) {}
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // These seven booleans are written in the same order that loadSettings reads them.
            // Note that showLinks is fourth, not in declaration order.
            dos.writeBoolean(showGrid);
            dos.writeBoolean(showContours);
            dos.writeBoolean(showCompass);
            dos.writeBoolean(showLinks);
            dos.writeBoolean(showTracks);
            dos.writeBoolean(fullScreen);
            dos.writeBoolean(showRouteInfo);
            dos.flush();
            byte[] data = baos.toByteArray();
            // Any failure is swallowed and the settings are simply not saved. The route and track
            // stores below are still written.
            recordStore.addRecord(data, 0, data.length );
        } catch (Exception e) {}
        try {  recordStore.closeRecordStore();  } catch (Exception e) {}
        // Categories 29 and 30 hold the route and the track. loadData only fills categories 0 to
        // 28, so they survive map loading.
        saveRecord("mGeoNavigator.rou", 29, GeoData.lastRouteIndex);
        saveRecord("mGeoNavigator.tra", 30, GeoData.lastTrackIndex);
    } // saveSettings
    /**
     * Записва точките от дадена категория
     * @param name - име на хранилището
     * @param index - индекс на категорията
     * @param maxIndex - индекс на последната точка за записване
     */
    private void saveRecord(String name, int index, int maxIndex) {
        // The old store is removed so that points deleted in memory do not reappear on the next
        // load.
        try { RecordStore.deleteRecordStore(name); } catch (Exception e) {}
        try {  recordStore = RecordStore.openRecordStore(name, true); 
            // When maxIndex is -1 an empty store is created, and loadRecords then returns -1.
            if (maxIndex > -1) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Writing stops at maxIndex or at the first empty slot, whichever comes first.
                for (int counter = 0; (counter <= maxIndex) 
                        && (GeoData.instance.categories[index].points[counter] != null); counter++) {
                    String tempName = GeoData.instance.categories[index].points[counter].name;
                    int tempLongitude = GeoData.instance.categories[index].points[counter].longitude;
                    int tempLatitude = GeoData.instance.categories[index].points[counter].latitude;
                    int tempAltitude = GeoData.instance.categories[index].points[counter].altitude;
                    // The field order is name, longitude, latitude, altitude. loadRecords reads
                    // the fields in this same order.
                    dos.writeUTF(tempName);
                    dos.writeInt(tempLongitude);
                    dos.writeInt(tempLatitude);
                    dos.writeInt(tempAltitude);
                    dos.flush();
                    byte[] data = baos.toByteArray();
                    // There is one record per point. Record id n is loaded back into slot n - 1.
                    recordStore.addRecord(data, 0, data.length );
                    // Without the reset each record would also contain every earlier point.
                    baos.reset();
                } // for
                baos.close();
                dos.close();
            } // if
        } catch (Exception e) {}
        try {  recordStore.closeRecordStore();  } catch (Exception e) {}
    } // saveRecord
    /**
     * Зарежда настройките
     */ 
    public final void loadSettings() {
        // The store is opened with create set to true, so on the first run it is empty. getRecord
        // then throws and the static defaults stay in effect.
        try {  recordStore = RecordStore.openRecordStore("mGeoNavigator.set", true); } catch (Exception e) {}
        try {
            // The 100-byte buffer is far larger than the 7 bytes saveSettings writes. getRecord
            // fails if a record does not fit.
            final byte[] data = new byte[100];
            // ByteArrayInputStream reads the array itself, so the stream sees the bytes that
            // getRecord fills in later.
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            recordStore.getRecord(1, data, 0);
            showGrid = dis.readBoolean();
            showContours = dis.readBoolean();
            showCompass = dis.readBoolean();
            showLinks = dis.readBoolean();
            showTracks = dis.readBoolean();
            fullScreen = dis.readBoolean();
            showRouteInfo = dis.readBoolean();
            bais.reset();
            bais.close();
            dis.close();
        } catch (Exception e) {}
        try {   recordStore.closeRecordStore();  }  catch (Exception e) {}
        // The stored value is the index of the last loaded point, or -1 when there is none.
        GeoData.lastRouteIndex = loadRecords("mGeoNavigator.rou", 29);
        GeoData.lastTrackIndex = loadRecords("mGeoNavigator.tra", 30);
    } // loadSettings
    /**
     * Зарежда записаните точки в дадена категория
     * @param name - име на хранилището
     * @param index - индекс на категорията
     * @return индекса на последната заредена точка, -1 ако няма такива
     */
    final int loadRecords(String name, int index) {
        try { recordStore = RecordStore.openRecordStore(name, true);   } catch (Exception e) {}
        String tempName  = null;
        int tempLongitude = 0;
        int tempLatitude = 0;
        int tempAltitude = 0;
        int memorySlotCounter = -1;
        try {
            // The size of the whole store is at least the size of any one record, so every record
            // fits in this buffer.
            final byte[] data = new byte[recordStore.getSize()]; // побира и най-дългия запис
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            int counter = 1;
            // Record ids are read from 1 to getNumRecords. saveRecord recreates the store, so the
            // ids are consecutive. If a read fails, the loop stops and the points already loaded
            // are kept.
            while (counter < recordStore.getNumRecords() + 1) {
                System.out.println(counter);
                recordStore.getRecord(counter, data, 0);
                tempName = dis.readUTF();
                tempLongitude = dis.readInt();
                tempLatitude = dis.readInt();
                tempAltitude = dis.readInt();
                // This throws if the category array is missing or too small. The exception is
                // caught, and loading ends at that point.
                GeoData.instance.categories[index].points[counter - 1] = new Waypoint(tempName, tempLongitude, tempLatitude, tempAltitude);
                // The stream rewinds to the start of the buffer for the next record.
                bais.reset();
                counter ++;
                // The counter ends one below the number of points stored. For example, 3 records
                // give 2.
                memorySlotCounter ++;
            } // while
            bais.close();
            dis.close();
        }  catch (Exception e) {}
        try {recordStore.closeRecordStore(); } catch (Exception e) {}
        return memorySlotCounter;
    } // loadRecords
    /**
     * Зарежда данни за голяма карта
     * @param fileNameForMap - път до файл с данни описващ обекта / ориентирите
     * @param fileNameForLinks - път до файл с данни описващ пътните връзки
     * @param linksLoadMode - 1 = връзките се четат от файла на картата, 2 = от fileNameForLinks
     *        (при неуспех - от файла на картата)
     */
    public final void loadData(String fileNameForMap, String fileNameForLinks, int linksLoadMode){
        byte tempClassType;
        int tempLongitude, tempLatitude;
        short tempAltitude;
        int tempNamesLenght;
        byte[] tempNamesArray;
        String name;
        int objects = 0;
        int[] localCounterArray = new int[30];
        short length;
        
        // четене от файла
        DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream("/" + fileNameForMap + ".0"));
        try { 
            System.out.println("чете се " + fileNameForMap);
            // The total count is a signed short, so at most 32767 objects are read.
            objects = data.readShort(); // приема броя от обекти за всички типове
            // краен цикъл за броят на типовете
            for (byte classesOfPoints = 0; classesOfPoints  < 29; classesOfPoints ++) { 
                length = data.readShort();  //  приема броя на обектите в този клас
                GeoData.instance.categories[classesOfPoints].points = new Waypoint[length]; // създава съответния масив
                localCounterArray[classesOfPoints] = 0;  // инициализира броячите на нови обекти за всеки клас
            } // for classesOfPoints
            System.out.println("ще се четат " + objects + "обекта");
            // краен цикъл за всички класове и с всички точки
            for (int pointCounter = 0; pointCounter < objects; pointCounter ++) { // разпределя ги по паметта
                tempClassType = data.readByte();
                // Masking keeps name lengths of 128 to 255 from turning negative. For example, the
                // byte -56 becomes 200.
                tempNamesLenght = data.readByte() & 0x00FF; // взема броя на буквите на името
                tempNamesArray = new byte[tempNamesLenght];
                for (int counter2 = 0; counter2 < tempNamesLenght; counter2 ++) { // разпределя ги по паметта
                    tempNamesArray[counter2] = data.readByte();
                } // for
                name = ByteStrings.decode(tempNamesArray); // чете името и го сглобява
                tempLongitude = data.readInt(); // чете дължината и я записва
                tempLatitude = data.readInt(); // чете ширината и я записва
                tempAltitude = data.readShort(); // чете надморската височина
                // Records with class type 28 or higher are still read in full so that the stream
                // stays aligned, but they are not stored.
                if (tempClassType < 28) {
                    GeoData.instance.categories[tempClassType].points[localCounterArray[tempClassType]]
                        = new Waypoint(name, tempLongitude, tempLatitude, tempAltitude);
                    localCounterArray[tempClassType] ++;
                } // if
            } // for pointCounter
            System.out.println("прочетени " + objects + "обекта");
            data.close();
        } catch (Exception e) {
        } // try - catch
        // The flag is reset so that a failure from an earlier call does not trigger the fallback
        // below.
        linksLoaded = true;
        // зареждане и обработка на данните за свързаването
        if (linksLoadMode == 2)
            loadLinks(fileNameForLinks, 2);
        // If the separate links file (mode 2) failed, links are read from the map's own ".1" file
        // instead.
        if (linksLoadMode == 1 || !linksLoaded)
            loadLinks(fileNameForMap, 1);
    } // loadData
    /**
     * Зареждане и обработка на данните за пътните връзки
     * @param fileNameForLinks - път до файл с данни описващ пътните връзки
     * @param extension - разширение на файла (1 или 2)
     */
    private void loadLinks(String fileNameForLinks, int extension) {
        // The layout is an int count, then for each link a short level, a byte holding the vertex
        // count minus one, and that many int pairs. Any failure, including a missing resource,
        // sets linksLoaded to false.
        try {
            int counter3;
            short linkLevel;
            IntPair firstPoint;
            // четене от файла
            DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream("/" + 
                    fileNameForLinks + "." + extension));
            int objects2 = data.readInt(); // приема броя на връзки
            // The old links are replaced before reading. A failure part way through leaves the
            // later entries null.
            GeoData.instance.layers[0].entries  = new ItemGroup[objects2];
            for (int counter2  = 0; counter2  < objects2; counter2 ++) { 
                linkLevel = data.readShort(); 
                // The stored byte is one less than the vertex count. For example, 4 means 5
                // vertices. It is read as a signed byte.
                counter3 = data.readByte() + 1;
                GeoData.instance.layers[0].entries[counter2] = new ItemGroup(linkLevel, new IntPair[counter3]);
                for (int counter4 = 0; counter4  < counter3; counter4 ++) {
                    firstPoint = new IntPair(data.readInt(), data.readInt());
                    GeoData.instance.layers[0].entries[counter2].vertices[counter4] = firstPoint;
                }
            } // for counter2
            data.close();
        } catch (Exception e) { linksLoaded = false; }
    } // loadLinks
    /**
     * Описва преходите от дадена точка
     * @param startLongitude - старт географска дължина 
     * @param startLatitude - старт географска широта
     */
    public final String describeTransition(int startLongitude, int startLatitude) {
        // Every call reads the whole /0.9 resource. Each record holds name A, the coordinates of
        // A, name B, the coordinates of B, and three ints: minutes, km and m.
        String transitionDescription = "";
        DataInputStream data = null;
        byte[] tempArray;
        int tempLength;
        String aname, bname;
        int tempAPointLongitude, tempAPointLatitude, tempBPointLongitude, tempBPointLatitude, 
            tempImpedanceMinutes, tempImpedanceKM, tempImpedanceM;
        try { 
            // четене от файла
            data = new DataInputStream(this.getClass().getResourceAsStream("/0.9"));
            int objects = data.readInt();
            // краен цикъл за всички връзки
            for (int counter = 0; counter < objects; counter ++) { 
                // чете името на точка А от връзката и го записва
                tempLength = data.readByte() & 0x00FF;
                tempArray = new byte[tempLength];
                for (int counter2 = 0; counter2 < tempLength; counter2 ++) {
                    tempArray[counter2] = data.readByte();
                } // for counter
                aname = ByteStrings.decode(tempArray);
                // чете географията на точка А от връзката
                tempAPointLongitude = data.readInt();
                tempAPointLatitude = data.readInt();
                // чете името на точка Б от връзката и го записва
                tempLength = data.readByte() & 0x00FF;
                tempArray = new byte[tempLength];
                for (int counter2 = 0; counter2 < tempLength; counter2 ++) {
                    tempArray[counter2] = data.readByte();
                } // for counter
                bname = ByteStrings.decode(tempArray);
                // чете географията на точка Б от връзката
                tempBPointLongitude = data.readInt();
                tempBPointLatitude = data.readInt();
                // чете характеристиките на връзката А-Б
                tempImpedanceMinutes = data.readInt(); // чете импеданса във минути
                tempImpedanceKM = data.readInt(); // чете импеданса в км
                tempImpedanceM = data.readInt(); // чете импеданса в метри
                // A link matches when the start point equals either of its endpoints, and the text
                // then names the other endpoint. All matching links are appended one after
                // another.
                if (((startLongitude == tempAPointLongitude) && (startLatitude == tempAPointLatitude))
                    || ((startLongitude == tempBPointLongitude) && (startLatitude == tempBPointLatitude))) {
                    if ((startLongitude == tempAPointLongitude) && (startLatitude == tempAPointLatitude)) {
                        transitionDescription += "\n" + bname + ":";
                    } else {
                        transitionDescription += "\n" + aname + ":";
                    } // if, else
                    // A negative minute value means no duration is shown. Km and m are shown only
                    // when positive. For example, -1, 12, 0 gives " 12 km ".
                    if (tempImpedanceMinutes > -1)
                        // час, минути
                        transitionDescription += " " + Geo.formatDuration(tempImpedanceMinutes) + ",";
                    if (tempImpedanceKM > 0) {
                        transitionDescription += " " + tempImpedanceKM + " km ";
                    } // if
                    if (tempImpedanceM > 0) {
                        transitionDescription += " " + tempImpedanceM + " m";
                    } // if
                } // if
            } // for counter
            data.close();
        } catch (Exception e) {}
        if (transitionDescription != "")
            transitionDescription = "\nпреходи до:" + transitionDescription;
        return transitionDescription;
    } // describeTransition
    /**
     * Описва разстоянието между 2 точки
     * @param startLongitude - старт географска дължина 
     * @param startLatitude - старт географска широта
     * @param endLongitude - край географска дължина 
     * @param endLatitude - край географска широта
     */
    public final String describeDistance(int startLongitude, int startLatitude, int endLongitude,
            int endLatitude) {
        String distanceDescription = "";
        DataInputStream data = null;
        byte[] tempArray;
        int tempLength;
        int tempAPointLongitude, tempAPointLatitude, tempBPointLongitude, tempBPointLatitude, tempImpedanceMinutes,
            tempImpedanceKM, tempImpedanceM;
        try { 
            // четене от файла
            data = new DataInputStream(this.getClass().getResourceAsStream("/0.9"));
            int objects = data.readInt();
            // краен цикъл за всички връзки
            for (int counter = 0; counter < objects; counter ++) { 
                // чете (и пропуска) името на точка А от връзката
                tempLength = data.readByte() & 0x00FF;
                tempArray = new byte[tempLength];
                for (int counter2 = 0; counter2 < tempLength; counter2 ++) {
                    tempArray[counter2] = data.readByte();
                } // for counter
                // чете географията на точка А от връзката
                tempAPointLongitude = data.readInt();
                tempAPointLatitude = data.readInt();
                // чете (и пропуска) името на точка Б от връзката
                tempLength = data.readByte() & 0x00FF;
                tempArray = new byte[tempLength];
                for (int counter2 = 0; counter2 < tempLength; counter2 ++) {
                    tempArray[counter2] = data.readByte();
                } // for counter
                // чете географията на точка Б от връзката
                tempBPointLongitude = data.readInt();
                tempBPointLatitude = data.readInt();
                // чете характеристиките на връзката А-Б
                tempImpedanceMinutes = data.readInt(); // чете импеданса във минути
                tempImpedanceKM = data.readInt(); // чете импеданса в км
                tempImpedanceM = data.readInt(); // чете импеданса в метри
                // A link matches only if it joins exactly these two points, in either direction.
                if (((startLongitude == tempAPointLongitude) && (startLatitude == tempAPointLatitude) 
                    && (endLongitude == tempBPointLongitude) && (endLatitude == tempBPointLatitude))
                    || ((endLongitude == tempAPointLongitude) && (endLatitude == tempAPointLatitude) 
                    && (startLongitude == tempBPointLongitude) && (startLatitude == tempBPointLatitude))) {
                    if (tempImpedanceMinutes > -1)
                        // час, минути
                        distanceDescription += " " + Geo.formatDuration(tempImpedanceMinutes) + ",";
                    if (tempImpedanceKM > 0) {
                        distanceDescription += " " + tempImpedanceKM + " km ";
                    } // if
                    if (tempImpedanceM > 0) {
                        distanceDescription += " " + tempImpedanceM + " m";
                    } // if
                } // if
            } // for counter
            data.close();
        } catch (Exception e) { }
        if (distanceDescription != "")
            distanceDescription = "! " + distanceDescription;
        return distanceDescription;
    } // describeDistance
} // GeoNavigator
