/*
 * Builds an XML document from a game server by reading its bean properties reflectively.
 * copyToElement turns each readable, non-null property into an attribute, except Players, Rules
 * and Ship, which become nested elements through processPlayers, processRules and a recursive
 * copyToElement call. toJDOM wraps the server element in a Document and then lets each plugin
 * change that document. toXml serializes the result to a string.
 */
package net.obbebex.gameserver.util.convert;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;

import net.obbebex.gameserver.GameServer;
import net.obbebex.gameserver.Players;
import net.obbebex.gameserver.plugins.Plugin;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

public abstract class JDOM
{
    /**
     * All elements built below go into this one namespace, the children as well as the root.
     */
    private static final Namespace namespace = Namespace
        .getNamespace("http://gameserver.example/java/GameServer");

    public static Document toJDOM(GameServer server)
        throws InvocationTargetException
    {
        // Plugins run only after the whole server element exists, so each one can read or change
        // any part of the document.
        Document doc = new Document(copyToElement("Server", server));

        for (Plugin plugin: server.getPlugins())
        {
            plugin.updateXmlDoc(doc);
        }

        return doc;
    }

    private static Element processPlayers(Players players)
        throws InvocationTargetException
    {
        Element playersEl = new Element("Players", namespace);

        // Each player becomes one Player element, using the same property-to-attribute conversion
        // as the server.
        for (Object player: players.getPlayers())
        {
            playersEl.addContent(copyToElement("Player", player));
        }

        return playersEl;
    }

    private static Element processRules(Map<?,?> rules)
    {
        Element rulesEl = new Element("Rules", namespace);

        for (Map.Entry<?,?> rule: rules.entrySet())
        {
            Element ruleEl = new Element("Rule", namespace);
            // Both key and value are written with toString; for example, an entry maxPlayers=16
            // becomes a Rule with Name "maxPlayers" and Value "16".
            ruleEl.setAttribute("Name", rule.getKey().toString());
            ruleEl.setAttribute("Value", rule.getValue().toString());
            rulesEl.addContent(ruleEl);
        }

        return rulesEl;
    }

    /**
     * Simple properties become attributes. Players, Rules and Ship become child elements. Plugins
     * add nothing here.
     */
    private static Element copyToElement(String name, Object bean)
        throws InvocationTargetException
    {
        Set<Map.Entry<String, Object>> entries = null;

        try
        {
            // describe maps each readable property name to its value, including the class property
            // that comes from getClass.
            entries = PropertyUtils.describe(bean).entrySet();
        }
        catch (IllegalAccessException e)
        {
            LogFactory.getLog(JDOM.class).error("Error reading bean", e);
        }
        catch (NoSuchMethodException e)
        {
            LogFactory.getLog(JDOM.class).error("Error reading bean", e);
        }

        Element element = new Element(name, namespace);

        for (Map.Entry<String, Object> entry: entries)
        {
            // Bean property names start in lower case, so the first letter is raised to form the
            // name; for example, "maxPlayers" becomes "MaxPlayers". The comparisons below
            // therefore use the title-case names.
            String key = toTitleCase(entry.getKey());
            Object value = entry.getValue();

            // Null properties are omitted, and the Class and Document properties are never
            // written.
            if ((value == null) || key.equals("Class")
                || key.equals("Document"))
            {
                continue;
            }

            if (key.equals("Players"))
            {
                element.addContent(processPlayers((Players)value));
            }
            else if (key.equals("Plugins"))
            {
                // plugins add their own content to the document
            }
            else if (key.equals("Rules"))
            {
                element.addContent(processRules((Map<?,?>)value));
            }
            else if (key.equals("Ship"))
            {
                // Ship goes through the same rules recursively, so its own properties become
                // attributes or nested elements.
                element.addContent(copyToElement("Ship", value));
            }
            else
            {
                // Any other value becomes an attribute holding its trimmed toString text.
                element.setAttribute(key, value.toString().trim());
            }
        }

        return element;
    }

    private static String toTitleCase(String in)
    {
        StringBuilder buff = new StringBuilder(in);
        buff.replace(0, 1, buff.substring(0, 1).toUpperCase());
        return buff.toString();
    }

    public static String toXml(GameServer server)
        throws InvocationTargetException
    {
        // The document is written with XMLOutputter's default format.
        return new XMLOutputter().outputString(toJDOM(server));
    }
}
