/*
 * Loads a JSON syntax definition, chosen from a raw resource by the edited file's extension, and
 * builds the rule tree, version checkers, name lists, string lists, insertions, completion groups
 * and forced completions from it. All of this is read once in the constructor. If parsing fails,
 * the rule arrays are left empty, so later lookups run over nothing. The other methods work on the
 * shared token list, in which each token's offset counts from the previous token's start. locate,
 * findOpenSyntax and applyHighlight turn those offsets into absolute positions by adding them up
 * in order.
 */
package com.seldaria.anwriter.regex;

import android.content.Context;
import android.util.Log;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.ErrorLog;
import com.seldaria.anwriter.TraceLog;
import com.seldaria.anwriter.editview.Insertion;
import com.seldaria.anwriter.editview.SyntaxEditText;
import com.seldaria.anwriter.editview.TextSpan;
import com.seldaria.anwriter.pro.R;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyntaxParser {
    static int idCounter = 0;
    /**
     * Maps a name-list id to its NameList. When two entries share an id, the later NameList
     * replaces the earlier one here.
     */
    HashMap nameLists = new HashMap();
    /**
     * Keyed by the same ids as nameLists, so that NameList entries with a repeated id share one
     * TreeSet of values.
     */
    private HashMap nameSets = new HashMap();
    private int defaultVersion = 0;
    /**
     * Starts equal to defaultVersion and changes only when a checker in checkVersion matches.
     */
    private int currentVersion = 0;
    int selectionStart = 0;
    int lastEnd = 0;
    public int syntaxIndex = 0;
    int insertIndex = 0;
    int completionIndex = 0;
    int lineIndex = 0;
    ReentrantLock lock = new ReentrantLock();
    public ArrayList syntaxElements = new ArrayList();
    /**
     * LookupResult entries in text order. Each entry's offset is relative to the previous entry's
     * start, so absolute positions come only from walking the list from index 0.
     */
    ArrayList tokens = new ArrayList();
    private ArrayList autoCompletions = new ArrayList();
    private ArrayList forceCompletions = new ArrayList();
    private HashMap stringLists = new HashMap();
    private ArrayList versionCheckers = new ArrayList();
    public ArrayList<Insertion> insertions = new ArrayList<Insertion>();
    public ArrayList<Insertion> menuInsertions = new ArrayList<Insertion>();
    /**
     * Holds the most recent highlight run, so that runTask can cancel it before starting another.
     */
    private HighlightTask highlightTask;
    PatternRule[] rootFinders;

    public SyntaxParser(Context context, String filePath) {
        // Used when no extension group matches; syntaxIndex then stays 0.
        int currentRes = R.raw.syntax_text;
        String[][] allExtensions = EditorActivity.getInstance().getSyntaxExtensions();
        // The first group with any matching suffix wins, and its index i selects the resource here
        // and the color table in applyHighlight. For example, path "page.html" matches a group
        // containing "html" through endsWith.
        for (int i = 0; i < allExtensions.length; i++) {
            boolean found = false;
            String[] currentExtensions = allExtensions[i];
            int k = 0;
            while (true) {
                if (k >= currentExtensions.length) {
                    break;
                } else if (filePath.endsWith(currentExtensions[k])) {
                    found = true;
                    break;
                } else {
                    k++;
                }
            }
            if (found) {
                currentRes = EditorActivity.getInstance().getSyntaxResources()[i];
                syntaxIndex = i;
                break;
            }
        }
        InputStream inputStream = context.getResources().openRawResource(currentRes);
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Reads one decoded character at a time until read returns -1.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            while (true) {
                int c = bufferedReader.read();
                if (c == -1) {
                    break;
                }
                stringBuilder.append((char) c);
            }
            inputStream.close();
        } catch (Exception e) {
            // read errors are ignored; whatever was read is parsed below
        }
        // Assigned inside the try or reset in the catch, so it is always set before the copy loop
        // at the end.
        PatternRule[] syntaxElementsList;
        try {
            JSONObject jSONObject = new JSONObject(stringBuilder.toString());
            JSONObject versionInfo = jSONObject.getJSONObject("versionInfo");
            defaultVersion = versionInfo.getInt("defaultVersion");
            currentVersion = defaultVersion;
            JSONArray versionCheckers = versionInfo.getJSONArray("versionCheckers");
            TreeSet treeSet;
            // Checkers keep their JSON order, which matters because checkVersion stops at the
            // first match.
            for (int k = 0; k < versionCheckers.length(); k++) {
                this.versionCheckers.add(new VersionChecker(this, versionCheckers.getJSONObject(k).getString("re"), versionCheckers.getJSONObject(k).getInt("version")));
            }
            JSONObject nameLists = jSONObject.getJSONObject("nameLists");
            Iterator nameListKeys = nameLists.keys();
            while (nameListKeys.hasNext()) {
                JSONObject nameList = nameLists.getJSONObject((String) nameListKeys.next());
                String nameListId = nameList.getString("id");
                NameList nameListObj = new NameList(this);
                nameListObj.level = nameList.getString("level");
                nameListObj.name = nameList.getString("name");
                nameListObj.valueSource = nameList.getString("valueSrc");
                nameListObj.prefix = nameList.getString("prefix");
                this.nameLists.put(nameListId, nameListObj);
                // Only the first NameList with a given id creates the set. Later ones with that id
                // reuse it, so their values merge.
                if (!nameSets.containsKey(nameListId)) {
                    treeSet = new TreeSet();
                    nameSets.put(nameListId, treeSet);
                    nameListObj.values = treeSet;
                } else {
                    nameListObj.values = (TreeSet) nameSets.get(nameListId);
                }
            }
            JSONObject stringLists = jSONObject.getJSONObject("stringLists");
            Iterator stringListKeys = stringLists.keys();
            while (stringListKeys.hasNext()) {
                String stringListKey = (String) stringListKeys.next();
                JSONArray stringList = stringLists.getJSONArray(stringListKey);
                // Each string list is stored as an array under its JSON key; '%' references in
                // completion items resolve against these.
                String[] valuesStr = new String[stringList.length()];
                for (int l = 0; l < valuesStr.length; l++) {
                    valuesStr[l] = stringList.getString(l);
                }
                this.stringLists.put(stringListKey, valuesStr);
            }
            JSONArray insertions = jSONObject.getJSONArray("insertions");
            // 254 skips the insertions and auto completions below
            int breakLoop = 0;
            // Only the document at index 0 is checked, and only when at least one document is
            // open.
            if (EditorActivity.getInstance().getDocuments().size() > 0 && EditorActivity.getInstance().getDocuments().get(0).textBuffer.insertions.size() == 0) {
                breakLoop = 254;
            }
            // The condition is set only when the first open document's textBuffer has no insertions.
            // It applies to the autoCompletions loop as well, while menuinsertions are still read.
            for (int m = 0; m < insertions.length() && breakLoop != 254; m++) {
                JSONObject ins = insertions.getJSONObject(m);
                Insertion insertion = new Insertion();
                insertion.label = ins.getString("label");
                insertion.begin = ins.getString("begin");
                insertion.end = ins.getString("end");
                insertion.auto = ins.getBoolean("auto");
                this.insertions.add(insertion);
            }
            // Menu insertions are read whatever breakLoop holds.
            JSONArray menuInsertions = jSONObject.getJSONArray("menuinsertions");
            for (int n = 0; n < menuInsertions.length(); n++) {
                JSONObject mins = menuInsertions.getJSONObject(n);
                Insertion insertion = new Insertion();
                insertion.label = mins.getString("label");
                insertion.begin = mins.getString("begin");
                insertion.end = mins.getString("end");
                this.menuInsertions.add(insertion);
            }
            JSONArray syntaxElements = jSONObject.getJSONArray("syntaxElements");
            // All rules are created before any children are linked, so a child index may refer to
            // a rule later in the array or to itself. An out-of-range index throws and lands in
            // the catch, which empties the rule arrays.
            syntaxElementsList = new PatternRule[syntaxElements.length()];
            for (int i = 0; i < syntaxElements.length(); i++) {
                // The element id is looked up by the rule's name in the activity's id map.
                syntaxElementsList[i] = new PatternRule(((JSONObject) syntaxElements.get(i)).getString("beginRE"), ((JSONObject) syntaxElements.get(i)).getString("endRE"), ((JSONObject) syntaxElements.get(i)).getString("name"), ((JSONObject) syntaxElements.get(i)).getString("pair"), ((JSONObject) syntaxElements.get(i)).getString("terminateSymbols"), EditorActivity.getInstance().getElementIds().get(((JSONObject) syntaxElements.get(i)).getString("name")), ((JSONObject) syntaxElements.get(i)).getBoolean("resetSearch"), ((JSONObject) syntaxElements.get(i)).getBoolean("isBreakable"), ((JSONObject) syntaxElements.get(i)).getBoolean("showRepeats"));
            }
            for (int i = 0; i < syntaxElements.length(); i++) {
                JSONArray childs = ((JSONObject) syntaxElements.get(i)).getJSONArray("childs");
                for (int childId = 0; childId < childs.length(); childId++) {
                    int childIndex = childs.getInt(childId);
                    syntaxElementsList[i].addChild(syntaxElementsList[childIndex]);
                }
            }
            // Root finders are indices into the rule array, so they share the same PatternRule
            // objects as syntaxElements.
            JSONArray rootFinders = jSONObject.getJSONArray("rootFinders");
            this.rootFinders = new PatternRule[rootFinders.length()];
            for (int i = 0; i < rootFinders.length(); i++) {
                int index = rootFinders.getInt(i);
                this.rootFinders[i] = syntaxElementsList[index];
            }
            JSONArray autoCompletions = jSONObject.getJSONArray("autoCompletions");
            for (int i = 0; i < autoCompletions.length() && breakLoop != 254; i++) {
                JSONObject completionItem = (JSONObject) autoCompletions.get(i);
                CompletionGroup completionGroup = new CompletionGroup(completionItem.getString("id"), completionItem.getString("level"), completionItem.getString("checkRE"), completionItem.getBoolean("showAll"));
                JSONArray items = completionItem.getJSONArray("items");
                ArrayList insideList = new ArrayList();
                ArrayList childList = new ArrayList();
                // insideList and childList are cleared for each item. This is safe because toArray
                // copies their contents into new arrays for the item just built.
                for (int j = 0; j < items.length(); j++) {
                    insideList.clear();
                    childList.clear();
                    JSONObject itemDict = items.getJSONObject(j);
                    CompletionItem completion = new CompletionItem();
                    completion.label = itemDict.getString("label");
                    completion.insertText = itemDict.getString("insText");
                    completion.insertPosition = itemDict.getInt("insPos");
                    completion.version = itemDict.getInt("version");
                    completion.group = completionGroup;
                    completion.single = itemDict.getBoolean("single");
                    JSONArray childs = itemDict.getJSONArray("childs");
                    for (int k = 0; k < childs.length(); k++) {
                        String s = childs.getString(k);
                        // A '%' entry pulls in a whole string list; for example, "%tags" adds
                        // every string stored under key "tags", and an unknown key adds nothing.
                        // Entries starting with a lowercase letter or '@' are taken literally, and
                        // other entries are dropped. An empty entry throws from charAt(0).
                        if (s.charAt(0) == '%') {
                            String indexStr = s.substring(1);
                            if (this.stringLists.get(indexStr) != null) {
                                childList.addAll(Arrays.asList((String[]) this.stringLists.get(indexStr)));
                            }
                        } else if (s.charAt(0) >= 'a' && s.charAt(0) <= 'z' || s.charAt(0) == '@') {
                            childList.add(s);
                        }
                    }
                    completion.children = (String[]) childList.toArray(new String[childList.size()]);
                    JSONArray inners = itemDict.getJSONArray("inners");
                    for (int k = 0; k < inners.length(); k++) {
                        String s = inners.getString(k);
                        if (s.charAt(0) == '%') {
                            String innerStr = s.substring(1);
                            if (this.stringLists.get(innerStr) != null) {
                                insideList.addAll(Arrays.asList((String[]) this.stringLists.get(innerStr)));
                            }
                        } else if (s.charAt(0) >= 'a' && s.charAt(0) <= 'z' || s.charAt(0) == '@') {
                            insideList.add(s);
                        }
                    }
                    completion.inners = (String[]) insideList.toArray(new String[insideList.size()]);
                    completionGroup.items.add(completion);
                }
                this.autoCompletions.add(completionGroup);
            }
            JSONArray forceCompletions = jSONObject.getJSONArray("forceCompletions");
            for (int i = 0; i < forceCompletions.length(); i++) {
                JSONObject forceCompletion = forceCompletions.getJSONObject(i);
                this.forceCompletions.add(new ForceCompletion(forceCompletion.getString("triggerSymbol"), forceCompletion.getString("triggerRE"), forceCompletion.getString("source"), forceCompletion.getString("pair"), forceCompletion.getString("text"), forceCompletion.getString("level"), forceCompletion.getString("exceptionBegin"), forceCompletion.getString("exceptionEnd")));
            }
        } catch (Exception e) {
            // Only the rule arrays are reset. Name lists, string lists, insertions and completions
            // read before the failure stay in place.
            syntaxElementsList = new PatternRule[0];
            rootFinders = new PatternRule[0];
            // In debug mode the raw JSON text and the method name and line of stack frames 1 to 4
            // go to the error log.
            if (EditorActivity.getInstance().debugMode) {
                ErrorLog.getInstance().log("Error reading json!" + e.getMessage() + "\n" + stringBuilder + "\n" + e.getMessage());
                StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
                ErrorLog instance4 = ErrorLog.getInstance();
                StringBuilder sb4 = new StringBuilder();
                sb4.append("caller1:");
                sb4.append(steArray[1].getMethodName());
                sb4.append(" ");
                sb4.append(steArray[1].getLineNumber());
                instance4.log(sb4.toString());
                ErrorLog instance5 = ErrorLog.getInstance();
                StringBuilder sb5 = new StringBuilder();
                sb5.append("caller2:");
                sb5.append(steArray[2].getMethodName());
                sb5.append(" ");
                sb5.append(steArray[2].getLineNumber());
                instance5.log(sb5.toString());
                ErrorLog instance6 = ErrorLog.getInstance();
                StringBuilder sb6 = new StringBuilder();
                sb6.append("caller3:");
                sb6.append(steArray[3].getMethodName());
                sb6.append(" ");
                sb6.append(steArray[3].getLineNumber());
                instance6.log(sb6.toString());
                ErrorLog instance7 = ErrorLog.getInstance();
                StringBuilder sb7 = new StringBuilder();
                sb7.append("caller4:");
                sb7.append(steArray[4].getMethodName());
                sb7.append(" ");
                sb7.append(steArray[4].getLineNumber());
                instance7.log(sb7.toString());
                PrintWriter pw = null;
                try {
                    // The stack trace is appended to a file. If the file cannot be opened, the
                    // IOException is ignored.
                    pw = new PrintWriter(new FileWriter("/storage/emulated/0/errorFile.txt", true));
                    e.printStackTrace(pw);
                } catch (IOException e2) {
                } catch (Throwable th) {
                    if (pw != null) {
                        pw.close();
                    }
                    throw th;
                }
                if (pw != null) {
                    pw.close();
                }
            } else {
                // Outside debug mode only the exception message is logged, once to the Android log
                // and once to the trace log.
                StringBuilder sb8 = new StringBuilder();
                sb8.append("Error reading json!");
                sb8.append(e.getMessage());
                Log.e("aWriter", sb8.toString());
                TraceLog instance8 = TraceLog.getInstance();
                StringBuilder sb9 = new StringBuilder();
                sb9.append("Error reading json!");
                sb9.append(e.getMessage());
                instance8.log(sb9.toString());
            }
        }
        // Copies the rules into the public list. This is the only place syntaxElements is filled,
        // and it is left empty when parsing failed.
        for (int i = 0; i < syntaxElementsList.length; i++) {
            syntaxElements.add(syntaxElementsList[i]);
        }
    }

    /**
     * Walks the tokens, adding offsets to get each start s, and sorts them against the position p.
     * A token ending before p becomes previous. p strictly inside the begin text, or at its end
     * when the begin text's last char is not a terminate symbol, gives inBegin. p between the
     * begin and end parts, or at the begin end with a terminator, gives inside. The first token
     * starting at or after p becomes next and stops the walk. Later tokens overwrite earlier ones,
     * so nested tokens win.
     */
    public CursorContext locate(int position) {
        CursorContext currentContext = new CursorContext();
        int tokenStart = 0;
        int tokensSize = tokens.size();
        for (int i = 0; i < tokensSize; i++) {
            LookupResult currentLevel = (LookupResult) tokens.get(i);
            String terminateSymbols = currentLevel.rule.terminateSymbols;
            char currentChar = 0;
            // With no begin text currentChar stays 0, so the terminator tests depend on whether
            // terminateSymbols contains that char.
            if (!(currentLevel.beginText == null || currentLevel.beginText.isEmpty())) {
                currentChar = currentLevel.beginText.charAt(currentLevel.beginText.length() - 1);
            }
            tokenStart += currentLevel.offset;
            // Example: s=10, beginLength 3, length 20, endLength 4. For p=12 the token is inBegin,
            // and for p=15 it is inside because 13<15 and 26>=15. For p=28 nothing is set and the
            // walk goes on.
            if (currentLevel.length + tokenStart < position) {
                currentContext.previous = currentLevel;
                currentContext.previousIndex = i;
            } else if ((tokenStart >= position || currentLevel.beginLength + tokenStart <= position) && (currentLevel.beginLength + tokenStart != position || terminateSymbols.indexOf(currentChar) != -1)) {
                if ((currentLevel.beginLength + tokenStart >= position || (currentLevel.length + tokenStart) - currentLevel.endLength < position) && (currentLevel.beginLength + tokenStart != position || terminateSymbols.indexOf(currentChar) == -1)) {
                    if (tokenStart >= position) {
                        currentContext.next = currentLevel;
                        currentContext.nextIndex = i;
                        break;
                    }
                } else {
                    currentContext.inside = currentLevel;
                    currentContext.insideIndex = i;
                }
            } else {
                currentContext.inBegin = currentLevel;
                currentContext.inBeginIndex = i;
            }
        }
        return currentContext;
    }

    /**
     * Linear search, first by group id and then by item label. It returns the first match, or null
     * if the group or the label is absent.
     */
    public CompletionItem findCompletion(String completionKey, String completionGroup) {
        for (int c = 0; c < this.autoCompletions.size(); c++) {
            if (((CompletionGroup) this.autoCompletions.get(c)).id.equals(completionGroup)) {
                for (int i = 0; i < ((CompletionGroup) this.autoCompletions.get(c)).items.size(); i++) {
                    if (((CompletionItem) ((CompletionGroup) this.autoCompletions.get(c)).items.get(i)).label.equals(completionKey)) {
                        return (CompletionItem) ((CompletionGroup) this.autoCompletions.get(c)).items.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A candidate is tested only when the last char of its triggerSymbol equals the last char of
     * triggerString. Its matcher then runs on the enclosing text up to indexOfTrigger with the
     * trigger appended. The loop does not stop on a match, so the last matching entry in the list
     * is returned. An empty trigger string throws.
     */
    public ForceCompletion findForceCompletion(String triggerString, String enclosingString, int indexOfTrigger) {
        ForceCompletion fc = null;
        for (int i = 0; i < this.forceCompletions.size(); i++) {
            ForceCompletion testFc = (ForceCompletion) this.forceCompletions.get(i);
            if (testFc.triggerSymbol.charAt(testFc.triggerSymbol.length() - 1) == triggerString.charAt(triggerString.length() - 1)) {
                testFc.triggerMatcher.reset(enclosingString.substring(0, indexOfTrigger) + triggerString);
                if (testFc.triggerMatcher.find()) {
                    fc = testFc;
                }
            }
        }
        return fc;
    }

    /**
     * Walks backward from index. An index at or past the token count means no pass runs and the
     * result is null.
     */
    public LookupResult findOpenSyntax(int index, String token, String scope, String exceptionBegin, String exceptionEnd) {
        ArrayList subAutoCompletionList = new ArrayList();
        for (int i = index; i < tokens.size() && i >= 0; i--) {
            LookupResult currentLookup = (LookupResult) tokens.get(i);
            // Tokens with the scope label record their word. An earlier token with the same label
            // as token and the same word cancels the most recent recorded copy, so matched pairs
            // are skipped. For example, with a scope token for word "p" after an opening "p", the
            // walk passes both and reaches the next enclosing token.
            if (currentLookup.rule.label.equals(scope)) {
                subAutoCompletionList.add(currentLookup.word);
            } else if (currentLookup.rule.label.equals(token) && currentLookup.beginText != null && currentLookup.endText != null) {
                if (subAutoCompletionList.contains(currentLookup.word)) {
                    subAutoCompletionList.remove(subAutoCompletionList.lastIndexOf(currentLookup.word));
                } else {
                    CompletionItem completionItem = findCompletion(currentLookup.word, token);
                    // Completions marked single are never returned, while tokens with no
                    // completion entry still qualify.
                    if (completionItem == null || !completionItem.single) {
                        // A token whose begin text contains exceptionBegin, or whose end text
                        // contains exceptionEnd, is passed over and the walk continues. An empty
                        // exception string disables that check.
                        if (!exceptionBegin.equals("")) {
                            if (currentLookup.beginText.contains(exceptionBegin)) {
                                continue;
                            }
                        }
                        if (exceptionEnd.equals("") || !currentLookup.endText.contains(exceptionEnd)) {
                            return currentLookup;
                        }
                    }
                }
            }
        }
        return null;
    }

    public List getAutoCompletions() {
        return this.autoCompletions;
    }

    /**
     * Rebuilds every span from the token list, so it must run after the tokens are filled. Start
     * positions come from cumulative offsets; offsets 5 then 3, for example, give starts 5 and 8.
     */
    public void applyHighlight(SyntaxEditText editText) {
        editText.clearSpans();
        int tokenPos = 0;
        int currentLenTag = 0;
        for (int i = 0; i < this.tokens.size(); i++) {
            LookupResult cLevel = (LookupResult) this.tokens.get(i);
            currentLenTag = cLevel.offset;
            tokenPos += currentLenTag;
            currentLenTag = tokenPos + cLevel.length;
            // Tokens with an end part get two spans, one over the begin text and one over the last
            // endLength chars. The spans are linked to each other and carry the element id for the
            // rule's label. Other tokens get one span over the begin text with id -1.
            if (cLevel.endLength > 0) {
                // Colors come from the table picked by syntaxIndex and are indexed by the rule's
                // color index.
                TextSpan textSpan = editText.addSpan(tokenPos, tokenPos + cLevel.beginLength, EditorActivity.getInstance().getColors(syntaxIndex)[cLevel.rule.colorIndex()], null, EditorActivity.getInstance().getElementIds().get(cLevel.rule.label).intValue());
                TextSpan textSpan2 = editText.addSpan((cLevel.length + tokenPos) - cLevel.endLength, tokenPos + cLevel.length, EditorActivity.getInstance().getColors(syntaxIndex)[cLevel.rule.colorIndex()], null, EditorActivity.getInstance().getElementIds().get(cLevel.rule.label).intValue());
                textSpan.setPair(textSpan2);
                textSpan2.setPair(textSpan);
                // Each token keeps its spans so callers can reach them through the token list.
                cLevel.beginSpan = textSpan;
                cLevel.endSpan = textSpan2;
            } else {
                cLevel.beginSpan = editText.addSpan(tokenPos, tokenPos + cLevel.beginLength, EditorActivity.getInstance().getColors(syntaxIndex)[cLevel.rule.colorIndex()], null, -1);
            }
        }
    }

    /**
     * Only one highlight run is kept; the previous one is cancelled before the new one starts with
     * the editor, a 0 and the whole text.
     */
    public void runTask(String text, SyntaxEditText editText) {
        if (this.highlightTask != null) {
            this.highlightTask.cancel(true);
        }
        this.highlightTask = new HighlightTask(this);
        this.highlightTask.execute(new Object[]{editText, new Integer(0), text});
    }

    /**
     * Array variant. It also passes the editor's text numbers array along with the pieces of text.
     */
    public void runTask(String[] text, SyntaxEditText editText) {
        if (this.highlightTask != null) {
            this.highlightTask.cancel(true);
        }
        this.highlightTask = new HighlightTask(this);
        this.highlightTask.execute(new Object[]{editText, new Integer(0), text, editText.getTextNumbersArray()});
    }

    public String[] getStringList(String itemId) {
        // Returns the stored array itself, or null for an unknown id.
        return (String[]) this.stringLists.get(itemId);
    }

    public int getVersion() {
        return this.currentVersion;
    }

    /**
     * Returns the name of the first rule whose label matches, or an empty string if none does.
     */
    public String getSyntaxValue(String label) {
        String value = "";
        for (int i = 0; i < this.syntaxElements.size(); i++) {
            if (((PatternRule) this.syntaxElements.get(i)).label.equals(label)) {
                return ((PatternRule) this.syntaxElements.get(i)).name;
            }
        }
        return value;
    }

    public ArrayList getTokens() {
        return this.tokens;
    }

    public TreeSet getNameSet(String itemId) {
        // For an unknown id it returns a new empty set that is not stored, so values added to it
        // are lost.
        return this.nameLists.get(itemId) != null ? ((NameList) this.nameLists.get(itemId)).values : new TreeSet();
    }

    /**
     * The first matching checker sets currentVersion and returns it. If none matches, it returns 0
     * and leaves currentVersion unchanged rather than restoring defaultVersion.
     */
    public int checkVersion(String content) {
        int v = 0;
        for (int i = 0; i < this.versionCheckers.size(); i++) {
            if (((VersionChecker) this.versionCheckers.get(i)).matches(content)) {
                this.currentVersion = ((VersionChecker) this.versionCheckers.get(i)).version;
                return this.currentVersion;
            }
        }
        return v;
    }
}
