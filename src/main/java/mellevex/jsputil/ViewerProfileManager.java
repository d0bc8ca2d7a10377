package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class ViewerProfileManager
{
    String m_profileFileName;
    String m_user;
    File m_profileFile;
    Properties m_configBlockName;
    Properties m_cbnRev;
    Properties [] m_configSettings;
    int m_nBlocks;
    public boolean profileExists;
    private boolean m_modified;
    public static String MODSTRING = "//Profile modified by ViewerProfileManager!!!";

    // Turns the backslash escapes written by profileEncode back into characters.
    String profileDecode (String encoded)
    {
        if (encoded == null)
            return null;

        StringBuffer result = new StringBuffer (encoded.length() + 1);
        char [] charbuf = encoded.toCharArray();
        for (int i = 0; i < charbuf.length; i ++) {
            char ch = charbuf [i];
            if (ch == '\\') {
                i ++;
                ch = charbuf [i];
                switch (ch) {
                case 'n': ch = '\n'; break;
                case 'a': ch = '\u0007'; break;
                case 'b': ch = '\b'; break;
                case 't': ch = '\t'; break;
                case 'v': ch = '\u000b'; break;
                case 'f': ch = '\f'; break;
                case 'r': ch = '\r'; break;
                case '(': ch = '['; break;
                case ')': ch = ']'; break;
                case '+': ch = '#'; break;
                case '-': ch = '='; break;
                }
            }
            result.append(ch);
        }

        return result.toString ();
    }

    // Escapes control and profile syntax characters so they survive in the profile file.
    String profileEncode (String decoded)
    {
        if (decoded == null)
            return null;

        StringBuffer result = new StringBuffer (decoded.length () * 2);
        char [] charbuf = decoded.toCharArray();
        for (int i = 0; i < charbuf.length; i ++) {
            char ch = charbuf [i];
            switch (ch) {
            case '\n':
                result.append ('\\').append ('n');
                break;
            case '\u0007':
                result.append ('\\').append ('a');
                break;
            case '\b':
                result.append ('\\').append ('b');
                break;
            case '\t':
                result.append ('\\').append ('t');
                break;
            case '\u000b':
                result.append ('\\').append ('v');
                break;
            case '\f':
                result.append ('\\').append ('f');
                break;
            case '\r':
                result.append ('\\').append ('r');
                break;
            case '?':
            case '"':
            case '\'':
            case '\\':
                result.append ('\\').append (ch);
                break;
            case '[':
                result.append ('\\').append ('(');
                break;
            case ']':
                result.append ('\\').append (')');
                break;
            case '#':
                result.append ('\\').append ('+');
                break;
            case '=':
                result.append ('\\').append ('-');
                break;
            default: result.append (ch);
            }
        }

        return result.toString ();
    }

    public ViewerProfileManager (String user, String profileName)
    {
        m_user = user;
        if (profileName == null)
            m_profileFileName = "profile.ini";
        else
            m_profileFileName = profileName;
        String profileFileName = IMEnvBase.getEnv ("USERS_DATA") +
            '/' + m_user + '/' + m_profileFileName;
        m_profileFile = new File (profileFileName);
        profileExists = loadProfile ();
        m_modified = true;
    }

    public ViewerProfileManager (String user)
    {
        m_user = user;
        m_profileFileName = "profile.ini";
        String profileFileName = IMEnvBase.getEnv ("USERS_DATA") +
            '/' + m_user + '/' + m_profileFileName;
        m_profileFile = new File (profileFileName);
        profileExists = loadProfile ();
        m_modified = true;
    }

    private void DEBUG (String s)
    {
        Helper.DEBUG ("ViewerProfileManager", s);
    }

    public boolean loadProfile ()
    {
        try (BufferedReader in = new BufferedReader (new FileReader (m_profileFile))) {
            String line = in.readLine ();
            m_configBlockName = new Properties ();
            m_cbnRev = new Properties ();
            LinkedList profileSettings = new LinkedList ();
            int idx;
            int nBlocks = 0;

            while (line != null) {
                if (!line.startsWith ("//") && !line.startsWith ("#")) {
                    // check if line starts with an [ and ends with an ]
                    if (line.startsWith ("[") && line.endsWith ("]")) {
                        // if it does, then we have a new block
                        String blockName = line.substring (1, line.length ()-1);
                        m_configBlockName.setProperty (blockName, Integer.toString (nBlocks));
                        m_cbnRev.setProperty (Integer.toString (nBlocks), blockName);

                        Properties settings = new Properties ();
                        nBlocks++;
                        line = in.readLine ();
                        while (line != null) {
                            if (!line.startsWith ("//") && !line.startsWith ("#")) {

                                if ((idx = line.indexOf ("=")) != -1) {
                                    settings.setProperty (profileDecode (line.substring (0, idx)),
                                                          profileDecode (line.substring (idx+1, line.length ())));
                                }
                                else if (line.startsWith ("[") && line.endsWith ("]")) {
                                    break;
                                }
                                line = in.readLine ();
                            }
                            else
                                line = in.readLine ();
                        }
                        profileSettings.add (settings);
                    }
                    else
                        line = in.readLine ();
                }
                else
                    line = in.readLine ();
            }
            m_configSettings = (Properties [])profileSettings.toArray (new Properties [0]);
            m_nBlocks = nBlocks;
            return true;
        }
        catch (Throwable t) {
            DEBUG ("Error in ViewerProfileManager. Reading profile file failed.");
            DEBUG (Helper.throwable2String (t));
            System.out.println (Helper.throwable2String (t));
            return false;
        }
    }

    public void removeModifiedMark ()
    {
	m_modified = false;
    }

    public boolean writeProfile ()
    {
        return writeProfile (m_user);
    }

    public boolean writeProfile (String user)
    {
        String tmpName = IMEnvBase.getEnv ("USERS_DATA") + '/' + user + '/' + "profile.ini.tmp";
        String outName = IMEnvBase.getEnv ("USERS_DATA") + '/' + user + '/' + "profile.ini";
        String bakName = IMEnvBase.getEnv ("USERS_DATA") + '/' + user + '/' + "profile.ini.bak";
        try (PrintStream out = new PrintStream (new FileOutputStream (tmpName))) {
            String blockName = null;
            String listString;

            // Warn others, that this file has been modified by our tools
	    if (m_modified)
		out.print (MODSTRING + "\n");

            // write it out to tmp file
            for (int i = 0; i < m_nBlocks; i++) {
                blockName = m_cbnRev.getProperty (Integer.toString (i));
                if (blockName != null) {
                    if ( ! blockName.equalsIgnoreCase ("EnumAllLayouts")) {
                        out.print ("[" + blockName + "]" + "\n");
                        if (m_configSettings [i] != null) {

                            for (Enumeration e = m_configSettings [i].propertyNames ();
                                 e.hasMoreElements (); ) {
                                String property = (String)e.nextElement ();
                                out.print (profileEncode (property) + "=" +
                                           profileEncode (m_configSettings [i].
                                                          getProperty (property)) + "\n");
                            }

                            // autogenerate EnumAllLayouts
                            if (blockName.equalsIgnoreCase ("SavedLayouts")) {
                                out.print ("[EnumAllLayouts]" + "\n");
                                listString = "Enum=";
                                for (Enumeration e = m_configSettings [i].propertyNames();
                                     e.hasMoreElements (); ) {
                                    String property = (String)e.nextElement ();
                                    listString = listString + property + "\\n";
                                }
                                out.print (listString + "\n");
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            DEBUG ("Error in ViewerProfileManager. Saving profile file failed: " + tmpName);
            DEBUG (Helper.throwable2String (t));
            return false;
        }

        // if tmp file was written successfully
        // rename it to real profile file after backing up old file
        File profTmp = new File (tmpName);
        File profOut = new File (outName);
        File profBak = new File (bakName);
        if (profBak.exists ()) {
            if (profOut.exists ()) {
                profBak.delete ();
                profOut.renameTo (profBak);
            }
        }
        else {
            if (profOut.exists ())
                profOut.renameTo (profBak);
        }
        if (!profTmp.renameTo (profOut)) {
            profBak.renameTo (profOut);
            return false;
        }

        try {
            String [] cmdarg = new String [3];
            String [] env = new String [1];
            cmdarg [0] = IMEnvBase.getEnv ("DOTCOM_HOME") + "/proliferate.sh";
            cmdarg [1] = "-f";
            cmdarg [2] = outName;
            env [0] = "HOME=" + IMEnvBase.getEnv ("HOME");
            Helper.runCommand (cmdarg, env);
        }
        catch (Throwable t) {
        }

        return true;
    }

    public LinkedList<String> writeProfile (String [] users)
    {
        DEBUG ("Writing profile to multiple users...");
        LinkedList<String> failed = new LinkedList<String> ();
        for (int i = 0; i < users.length; i++)
            if (!writeProfile (users[i]))
                failed.add (users [i]);
        DEBUG ("Writing for multiple users done.");
        return failed;
    }

    public LinkedList<String> updateProfile (String [] users, boolean overwrite)
    {
        DEBUG ("Updating profile of multiple users...");
        LinkedList<String> failed = new LinkedList<String> ();
        for (int i = 0; i < users.length; i++)
            if (! updateProfile (users[i], overwrite))
                failed.add (users [i]);
        DEBUG ("Updating multiple profiles done.");
        return failed;
    }

    public boolean updateProfile (String user, boolean overwrite)
    {
        ViewerProfileManager pm = new ViewerProfileManager (user);
        // no profile existing, so we make a new one
        if (! pm.profileExists)
            return writeProfile (user);

        String [] blocks = getBlockNames ();
        Properties [] settings = new Properties [blocks.length];

        for (int i = 0; i < blocks.length; i++) {
            if (blocks [i].equals ("Rules")) {
                // The rules block is special: the rulesets have to be merged
                // or the current ruleset obtained specially.
                if (overwrite) {
                    pm.setMatchingRules (getMatchingRules ());
                    settings [i] = pm.getSettingsForBlock ("Rules");
                }
                else {
                    Properties rules = pm.getMatchingRules ();
                    if (rules == null) {
                        if (! pm.setMatchingRules (getMatchingRules ())) {
                            Properties props = (Properties)getSettingsForBlock ("Rules").clone ();
                            // loop over block and remove all props except rules
                            for (Enumeration e = props.propertyNames (); e.hasMoreElements (); ) {
                                String property = (String)e.nextElement ();
                                if (!property.equals ("Rules"))
                                    props.remove (property);
                            }
                            settings [i] = props;
                        }
                        else settings [i] = pm.getSettingsForBlock ("Rules");
                    }
                    else {
                        // merge them
                        Properties srules = getMatchingRules ();
                        for (Enumeration e = srules.propertyNames (); e.hasMoreElements (); ) {
                            String property = (String)e.nextElement ();
                            rules.setProperty (property, srules.getProperty (property));
                        }
                        pm.setMatchingRules (rules);
                        settings [i] = pm.getSettingsForBlock ("Rules");
                    }
                }
            }
            else
                settings [i] = (Properties)getSettingsForBlock (blocks [i]).clone ();
        }

        pm.add (blocks, settings, overwrite);

        return pm.writeProfile (user);
    }

    public boolean add (String [] blocks, Properties [] settings, boolean fullBlockOverwrite)
    {
        // both blocks and properties have to have the same length
        if (blocks.length != settings.length) {
            DEBUG ("blocknames and properties length are not the same");
            return false;
        }

        // maybe we will have to update the Blocknames and Configsettings, prepare for it
        LinkedList unfoundBlocks = new LinkedList ();
        LinkedList unfoundSettings = new LinkedList ();

        // check, whether block exists
        String blockIndex = null;
        for (int i = 0; i < blocks.length; i++) {
            if ((blockIndex = m_configBlockName.getProperty (blocks [i])) != null) {
                // block exists, now set the settings to the block
                if (fullBlockOverwrite || !(blocks[i].equals ("SavedLayouts") || blocks[i].equals ("General")
                    || ("PrintPanelSrv".equals (blocks[i]) && settings[i].remove ("FullBlockOverwrite") == null))
                    ) {
                    m_configSettings [Integer.parseInt (blockIndex)] = settings[i];
                }
                else {
                    int part = Integer.parseInt (blockIndex);
                    for (Enumeration e = settings[i].propertyNames (); e.hasMoreElements (); ) {
                        String k = (String)e.nextElement ();
                        if ("ActionMacros".equals (k)) {
                            // special merge handling for ActionMacros
                            String src = m_configSettings [part].getProperty (k);
                            String metasrc;
                            if (src == null) {
                                metasrc = settings[i].getProperty (k);
                            } else {
                                metasrc = src + settings[i].getProperty (k);
                            }
                            m_configSettings [part].setProperty (k, metasrc);
                        } else if ("PrintTemplates".equals (k)) {
                            // Special handling for PrintTemplates:
                            // Remove defaults from the new additions
                            // if a rule from the previous rules is being overwritten.
                            Map<String, Map<String, CopyUserToolbox.PrintLayoutRuleDescriptor>>
                                    newPrintRules = CopyUserToolbox.parsePrintLayouts (settings[i].getProperty (k), null);
                            for (String printer: newPrintRules.keySet ()) {
                                for (CopyUserToolbox.PrintLayoutRuleDescriptor rule: newPrintRules.get (printer).values ()) {
                                    rule.setDefault (false);
                                }
                            }

                            Map<String, Map<String, CopyUserToolbox.PrintLayoutRuleDescriptor>>
                                    oldPrintRules = CopyUserToolbox.parsePrintLayouts (m_configSettings [part].getProperty (k, ""), null);
                            for (String printer: newPrintRules.keySet ()) {
                                if (! oldPrintRules.containsKey (printer)) {
                                    oldPrintRules.put (printer, newPrintRules.get (printer));
                                    continue;
                                }
                                Map<String, CopyUserToolbox.PrintLayoutRuleDescriptor> newRuleMap = newPrintRules.get (printer);
                                Map<String, CopyUserToolbox.PrintLayoutRuleDescriptor> oldRuleMap = oldPrintRules.get (printer);
                                for (String ruleProf: newRuleMap.keySet ()) {
                                    CopyUserToolbox.PrintLayoutRuleDescriptor desc = newRuleMap.get (ruleProf);
                                    // preserve the old rule's "default" value
                                    if (oldRuleMap.containsKey (ruleProf)) {
                                        desc.setDefault (oldRuleMap.get (ruleProf).isDefault ());
                                    }
                                    oldRuleMap.put (ruleProf, desc);
                                }
                            }

                            StringBuilder newPrintProp = new StringBuilder (1024);
                            for (String printer: oldPrintRules.keySet ()) {
                                Map<String, CopyUserToolbox.PrintLayoutRuleDescriptor> ruleMap = oldPrintRules.get (printer);
                                for (String ruleProf: ruleMap.keySet ()) {
                                    newPrintProp.append (ruleMap.get (ruleProf).getRuleString ());
                                }
                            }

                            m_configSettings [part].setProperty (k, newPrintProp.toString ());
                        } else {
                            m_configSettings [part].setProperty (k, settings [i].getProperty (k));
                        }
                    }
                }
            }
            else {
                unfoundBlocks.add (blocks [i]);
                unfoundSettings.add (settings [i]);
            }
        }

        // blocks not found are appended as new blocks
        if (unfoundBlocks.size () != 0) {
            List l = new ArrayList ();
            l.addAll (Arrays.asList (m_configSettings));
            ListIterator li = unfoundBlocks.listIterator ();
            ListIterator sli = unfoundSettings.listIterator ();
            //insert the remaining blocks and settings into the Array
            while (li.hasNext ()) {
                l.add (sli.next ());
                String block = (String)li.next ();
                m_configBlockName.setProperty (block, Integer.toString (m_nBlocks));
                m_cbnRev.setProperty (Integer.toString (m_nBlocks), block);

                m_nBlocks++;
            }
            m_configSettings = (Properties [])l.toArray (new Properties [0]);
        }

        return true;
    }

    public String [] getBlockNames ()
    {
        String [] rval;
        // Calculate length
        int len = 0;
        for (Enumeration e = m_configBlockName.propertyNames (); e.hasMoreElements (); ) {
            e.nextElement ();
            len++;
        }

        rval = new String [len];
        int i = 0;
        for (Enumeration e = m_configBlockName.propertyNames (); e.hasMoreElements (); ) {
            rval [i] = (String)e.nextElement ();
            i++;
        }

        return rval;
    }

    public Properties getSettingsForBlock (String blockName)
    {
        String blockIndex = null;
        if ((blockIndex = m_configBlockName.getProperty (blockName)) != null)
            return m_configSettings [Integer.parseInt (blockIndex)];
        else
            return null;
    }

    // sets the settings for a block - do not reparse the profile or any such after settings this!!!
    public boolean setSettingForBlock (String blockName, Properties settings)
    {
        String blockIndex = null;
        if ((blockIndex = m_configBlockName.getProperty (blockName)) != null) {
            m_configSettings [Integer.parseInt (blockIndex)] = settings;
            return true;
        }
        else
            return false;
    }

    public boolean removeBlocks (String [] blocks)
    {
        // now we remove the stuff from our data fields
        int len = blocks.length;
        String blockNumber = null;
        for (int i = 0; i < len; i++)
            if ((blockNumber = m_configBlockName.getProperty (blocks [i])) != null) {
                m_configSettings [Integer.parseInt (blockNumber)] = null;
                m_configBlockName.remove (blocks [i]);
                m_cbnRev.remove (blockNumber);

            }

        return true;
    }

    public boolean cropBlocks (String [] blocks)
    {
        // get the blocks into a hashset
        HashSet keepBlocks = new HashSet (Arrays.asList (blocks));
        // now remove all blocks not in that set
        String blockNumber = null;
        for (Enumeration e = m_configBlockName.propertyNames (); e.hasMoreElements (); ) {
            String block = (String)e.nextElement ();
            if (!keepBlocks.contains (block)) {
                if ((blockNumber = m_configBlockName.getProperty (block)) != null) {
                    m_configSettings [Integer.parseInt (blockNumber)] = null;
                    m_configBlockName.remove (block);
                    m_cbnRev.remove (blockNumber);
                }
            }
            else {
                keepBlocks.remove (block);
                System.out.println ("not deleted: " + block);
            }
        }

        // return showing success/non-success by checking whether the set was empty or not
        if (!keepBlocks.isEmpty ())
            return false;
        else
            return true;
    }

    public boolean setMatchingRules (Properties rules)
    {
        Properties rulesettings = getSettingsForBlock ("Rules");
        if (rulesettings == null)
            return false; // no rules block present!

        // Eliminate duplicate rules while constructing "rulestring"
        //   entries: at most one copy of each (namestring, profilename) pair.

        TreeSet have = new TreeSet ();
        StringBuffer buff = new StringBuffer (256);

        String namestring;
        String profilename;
        int padding = 1;
        String pad;

        for (Enumeration e = rules.propertyNames (); e.hasMoreElements (); ) {
            String property = (String)e.nextElement ();
            profilename = rules.getProperty (property);
            namestring = property.substring (5);
            if (have.add (namestring + profilename)) {
                pad = String.valueOf (padding);
                buff.append (pad.length ()).append (' ').append (pad);
                padding ++;

                buff.append (profilename.length ()).append (' ').append (profilename);
                buff.append (namestring.length ()).append (' ').append (namestring);
            }
        }

        rulesettings.setProperty ("Rules", buff.toString ());

        return setSettingForBlock ("Rules", rulesettings);
    }

    // this returns a properties object, whose key is the value to match on and whose property value is the profile
    public Properties getMatchingRules ()
    {
        DEBUG ("GETMATCHINGRULES");
        Properties savedsettings = getSettingsForBlock ("SavedLayouts");
        if (savedsettings == null) savedsettings = new Properties ();
        HashSet saved = new HashSet ();
        for (Enumeration e = savedsettings.propertyNames (); e.hasMoreElements (); ) {
            String property = (String)e.nextElement ();
            saved.add (property);
        }
        Properties rulesettings = getSettingsForBlock ("Rules");
        if (rulesettings == null)
            return null; // no rules block present!

        String rulestring = rulesettings.getProperty ("Rules");

        if (rulestring == null) {
            return new Properties ();
        }
DEBUG ("rulestring = " + rulestring);

        Properties rval = new Properties ();

        try {
            SettingParser par = new SettingParser (this, rulestring);
            int padding = 0;
            while (par.hasNext ()) {
                padding++;
                par.hasNext ();
                String value = par.next ();
                if (value == null)
                    return null;

                String key = par.next ();
                if (key == null)
                    return null;

                String pad = String.valueOf (padding);
                pad = ("000" + pad).substring (pad.length ());
                rval.setProperty (pad + ": " + key, value);
            }

            return rval;
        }
        catch (IOException e) {
            return null;
        }
    }

    // does nothing
    public void setEditedFlag ()
    {
    }
}
