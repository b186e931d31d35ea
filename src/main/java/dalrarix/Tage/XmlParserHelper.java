package dalrarix.Tage;

class XmlParserHelper {
}
