/*
 * Looks up app resources by name at runtime, reads and writes files through FileStorage, and turns
 * an XML stream into a JSONObject. Each name lookup asks Resources.getIdentifier within the given
 * context's own package. Configuration.resourceContext is used by getDimensionPixelSize and the
 * one-argument getString, and Configuration.hiveTheme picks the style. For XML, readXmlToJSON
 * hands the stream to SAXJsonParser, whose stack keeps the innermost open element at index 0.
 * startElement pushes an object, endElement pops it and attaches it to its parent, and endDocument
 * keeps the holder that collected the root.
 */
package com.galvivo.ui

import android.content.Context
import com.prilerex.hivecore.FileStorage
import com.prilerex.hivecore.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler
import java.io.File
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory

object Resource {

    /**
     * getIdentifier returns 0 when no resource of that type and name exists, and the get*Id
     * helpers pass that 0 on unchanged.
     */
    fun getAnimId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "anim", context.packageName)
    }

    fun getColor(context: Context, name: String): Int {
        // An unknown name yields id 0, which Resources.getColor rejects with
        // Resources.NotFoundException.
        return context.resources.getColor(getColorId(context, name))
    }

    fun getColorId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "color", context.packageName)
    }

    fun getDimenId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "dimen", context.packageName)
    }

    fun getDimensionPixelSize(context: Context, name: String): Int {
        // The id is looked up in the given context's package but resolved through
        // Configuration.resourceContext, and the result is 0 when that context is null.
        val dimenId = getDimenId(context, name)
        return Configuration.resourceContext?.resources?.getDimensionPixelSize(dimenId) ?: 0
    }

    fun getDrawableId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    fun getHiveStyleId(context: Context): Int {
        // Any theme other than hiveLight falls to the dark style.
        val name = if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) {
            "HiveColorLight"
        } else {
            "HiveColorDark"
        }
        return getStyleId(context, name)
    }

    fun getLayoutId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "layout", context.packageName)
    }

    /**
     * Reads the app's generated R$styleable class by reflection and returns the first field whose
     * name matches exactly. Returns null if the class is absent, no field matches, or the cast
     * fails.
     */
    fun getResourceDeclareStyleableIntArray(context: Context, name: String): IntArray? {
        try {
            val fields = Class.forName(context.packageName + ".R\$styleable").fields
            for (field in fields) {
                if (field.name == name) {
                    return field.get(null) as IntArray
                }
            }
        } catch (ignored: Throwable) {
        }
        return null
    }

    /**
     * Any failure is swallowed, so the caller gets an empty map, or the entries gathered before
     * the failure.
     */
    fun getResourceDeclareStyleableIntIndexArray(context: Context, name: String): HashMap<String, Int> {
        val idx = HashMap<String, Int>()

        try {
            val fields = Class.forName(context.packageName + ".R\$styleable").fields
            for (field in fields) {
                // Keeps the index constants for this styleable: every int field whose name starts
                // with name and an underscore, e.g. HiveView_color for
                // HiveView.
                if (!field.name.startsWith(name + "_") || field.type != Int::class.javaPrimitiveType) {
                    continue
                }

                idx[field.name] = field.get(null) as Int
            }
        } catch (ignored: Throwable) {
        }

        return idx
    }

    fun getString(context: Context, name: String): String? {
        val id = getStringId(context, name)

        // An id of 0 means the name was not found, so null is returned instead of letting
        // getString throw.
        return if (id <= 0) null else context.resources.getString(id)
    }

    fun getString(context: Context, name: String, vararg obj: Any): String? {
        val id = getStringId(context, name)

        return if (id <= 0) null else context.resources.getString(id, *obj)
    }

    fun getString(name: String): String? {
        // Returns null while Configuration.resourceContext is unset.
        return Configuration.resourceContext?.let { context -> getString(context, name) }
    }

    fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    fun getStyleId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "style", context.packageName)
    }

    fun getViewId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "id", context.packageName)
    }

    fun isExistFile(context: Context, fileName: String): Boolean {
        val file = File(context.filesDir, fileName)
        return FileStorage.isExistFile(file)
    }

    @JvmOverloads
    fun openRawResource(context: Context, name: String, defType: String = "raw"): InputStream? {
        val resourceId = context.resources.getIdentifier(name, defType, context.packageName)
        return if (resourceId <= 0) null else context.resources.openRawResource(resourceId)
    }

    fun readFile(input: InputStream?): String? {
        if (input == null) return null

        return try {
            // use closes the reader and the stream, even when reading fails; the whole stream is
            // read as UTF-8 text.
            input.bufferedReader().use { br -> br.readText() }
        } catch (e: Exception) {
            Logger.w("[Resource] readFile \ne: ${e.message}")
            null
        }
    }

    fun readFile(sourceFile: File): ByteArray? {
        if (!sourceFile.exists()) return null

        return FileStorage.read(sourceFile)
    }

    /**
     * Any failure, including the exception rethrown by fatalError, gives null rather than a
     * partial object.
     */
    fun readXmlToJSON(input: InputStream): JSONObject? {
        return try {
            val factory = SAXParserFactory.newInstance()
            // Namespace awareness makes the parser fill localName, which endElement uses as the
            // JSON key.
            factory.isNamespaceAware = true
            val saxParser = factory.newSAXParser()
            val mySaxHandler = SAXJsonParser()
            saxParser.parse(input, mySaxHandler)
            mySaxHandler.json
        } catch (e: Exception) {
            null
        }
    }

    fun writeFile(targetFile: File, contents: String): Boolean {
        // The string is encoded as UTF-8 before it is written.
        return FileStorage.write(targetFile, contents.toByteArray())
    }

    fun writeFile(targetFile: File, jsonObject: JSONObject): Boolean {
        return writeFile(targetFile, jsonObject.toString())
    }

    // SAX handler that builds a JSONObject tree: attributes become "@name" keys, text goes under TEXTKEY
    private class SAXJsonParser: DefaultHandler() {
        /**
         * Holds the result only after endDocument has run; before that it is an empty object.
         */
        internal var json = JSONObject()
        internal var stack = ArrayList<JSONObject>()

        fun attributeName(name: String): String {
            return "@$name"
        }

        /**
         * SAX can split one element's text over several calls, so each chunk is appended to the
         * text already stored.
         */
        override fun characters(ch: CharArray?, start: Int, length: Int) {
            val cur = stack[0]

            try {
                val txt = if (cur.has(TEXTKEY)) cur.getString(TEXTKEY) else ""
                cur.put(TEXTKEY, txt + ch?.let { String(it, start, length) })
            } catch (e: JSONException) {
                Logger.w("[Resource] SAXJsonParser.characters() \ne: ${e.message}")
            }
        }

        /**
         * By now every element has been popped, leaving the holder from startDocument; for
         * <a>x</a> json becomes {"a":"x"}.
         */
        override fun endDocument() {
            json = stack.removeAt(0)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            val prev = stack.removeAt(0)
            var value: Any = prev

            try {
                if (prev.has(TEXTKEY)) {
                    val text = prev.getString(TEXTKEY)
                    // strip leading and trailing characters <= ' '
                    var e = text.length - 1
                    var s = 0
                    var started = false
                    while (s <= e) {
                        val ch = text[if (!started) s else e]
                        val isWhitespace = ch <= ' '
                        if (!started) {
                            if (!isWhitespace) started = true else s++
                        } else {
                            if (!isWhitespace) break else e--
                        }
                    }
                    val strippedText = text.subSequence(s, e + 1).toString()
                    // A single key means only text, with no attributes or children, so the element
                    // becomes a plain string: <b> hi </b> gives "hi". With attributes, <b id="1">
                    // hi</b> keeps {"@id":"1","_text":" hi"} unstripped, and whitespace-only text
                    // is dropped.
                    if (prev.length() == 1) {
                        value = strippedText
                    } else if (strippedText.isEmpty()) {
                        prev.remove(TEXTKEY)
                    }
                }
                // The first child with a name is stored directly. A second turns it into an array:
                // <r><i>1</i><i>2</i></r> gives {"r":{"i":["1","2"]}}, and later ones are
                // appended.
                val cur = stack[0]
                if (!cur.has(localName)) {
                    cur.put(localName, value)
                } else {
                    val obj = cur.get(localName)
                    if (obj is JSONArray) {
                        obj.put(value)
                    } else {
                        cur.put(localName, JSONArray())
                        cur.getJSONArray(localName).put(obj)
                        cur.getJSONArray(localName).put(value)
                    }
                }
            } catch (e: JSONException) {
                Logger.w("[Resource] SAXJsonParser.endElement() \ne: ${e.message}")
            }

        }

        /**
         * Recoverable errors are only printed, and parsing goes on.
         */
        override fun error(e: SAXParseException){
            System.err.println("error  e=" + e.message)
        }

        @Throws(SAXParseException::class)
        override fun fatalError(e: SAXParseException) {
            System.err.println("fatalError  e=" + e.message)
            // Rethrowing stops the parse, and readXmlToJSON then returns null.
            throw e
        }

        override fun startDocument() {
            stack = ArrayList()
            // The holder object at index 0 receives the root element as its single key.
            stack.add(0, JSONObject())
        }

        /**
         * Element and attribute keys use local names, so namespace prefixes are dropped; an
         * element with neither attributes nor text ends up as {}.
         */
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            val cur = JSONObject()
            if (attributes != null) {
                for (i in 0 until attributes.length) {
                    val an = attributeName(attributes.getLocalName(i))
                    val value = attributes.getValue(i)

                    try {
                        cur.put(an, value)
                    } catch (e: JSONException) {
                        Logger.w("[Resource] SAXJsonParser.startElement() \ne: ${e.message}")
                    }
                }
            }
            stack.add(0, cur)
        }

        override fun warning(e: SAXParseException) {
            println("warning  e=" + e.message)
        }

        companion object {
            internal val TEXTKEY = "_text"
        }
    }
}
