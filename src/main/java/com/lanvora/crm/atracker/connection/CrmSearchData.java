/*
 * Turns a user's search text into CRM query filter XML made of Like conditions, in either the
 * older ns4 dialect or the CRM 2013 b: dialect chosen by authType. The constructor normalizes and
 * XML-escapes the text. composeSearchCriteria then emits one OR filter group for the whole text if
 * it looks like a phone number, or otherwise one group per space-separated keyword. Phone-like
 * text becomes a digit pattern matched against the phone fields, and other keywords are matched as
 * substrings against both field lists.
 */
package com.lanvora.crm.atracker.connection;

import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.miscellaneous.XmlUtility;

import java.util.regex.Pattern;

public class CrmSearchData {
  // Placeholders for text substitution
  public static final String ATTRIBUTES_PLACEHOLDER = "%ATTRIBUTES%";
  public static final String ENTITY_PLACEHOLDER = "%ENTITY%";
  public static final String NAME_PLACEHOLDER = "%FULLNAME%";

  public static final String ATTRIBUTE_NAME_NAME = "name";
  public static final String ATTRIBUTE_NAME_FULLNAME = "fullname";

  /**
   * Each constant carries the CRM attribute name that getName returns for use in conditions; NAME
   * and FULLNAME reuse the class's attribute-name constants.
   */
  public enum FieldToSearch {
    // Section Phone#1
    ADDRESS1_TELEPHONE1("address1_telephone1"),
    ADDRESS1_TELEPHONE2("address1_telephone2"),
    ADDRESS1_TELEPHONE3("address1_telephone3"),

    // Section Phone #2
    ADDRESS2_TELEPHONE1("address2_telephone1"),
    ADDRESS2_TELEPHONE2("address2_telephone2"),
    ADDRESS2_TELEPHONE3("address2_telephone3"),

    HOME_PHONE("homephone"),
    MOBILE_PHONE("mobilephone"),
    TELEPHONE1("telephone1"),
    TELEPHONE2("telephone2"),
    TELEPHONE3("telephone3"),
    ASSISTANT_PHONE("assistantphone"),
    MANAGER_PHONE("managerphone"),
    FAX("fax"),
    ADDRESS1_FAX("address1_fax"),
    ADDRESS2_FAX("address2_fax"),

    // Name field
    NAME(ATTRIBUTE_NAME_NAME),
    FULLNAME(ATTRIBUTE_NAME_FULLNAME)
    ;

    private String name;
    private FieldToSearch(String name) {
      this.name = name;
    }
    public String getName() {
      return name;
    }
  }
  /**
   * Found anywhere in the text: an optional plus and digit, three digits in optional parentheses,
   * then two digits, an optional digit, two and two, with optional space, dot or dash separators.
   * For example, 555-01-23-45 matches.
   */
  private static Pattern PHONE_NUMBER_PATTERN = Pattern.compile("\\+?([0-9]?)\\(?[0-9]{3}\\)?([ .-]?)([0-9]{2})([ .-]?)[0-9]?([ .-]?)([0-9]{2})([ .-]?)([0-9]{2})");

  private String entityName;
  private String searchText;
  private FieldToSearch[] fieldsToSearchIfPhone;
  private FieldToSearch[] fieldsToSearchIfName;
  private String[] attributes;
  protected String attributeName;
  private AuthType authType;

  public CrmSearchData(String entityName, String searchText, FieldToSearch[] fieldsToSearchIfPhone, FieldToSearch[] fieldsToSearchIfName, String attributes[], String attributeFullName, AuthType authType) {
    this.entityName = entityName;
    // Normalization and escaping happen here, before any splitting, so every value later placed
    // into a condition is already XML-escaped.
    this.searchText = prepareStringToSearch(searchText);
    this.fieldsToSearchIfPhone = fieldsToSearchIfPhone;
    this.fieldsToSearchIfName = fieldsToSearchIfName;
    this.attributes = attributes;
    attributeName = attributeFullName;
    this.authType = authType;
  }

  public String composeSearchCriteria() {
    StringBuilder filterConditionStrBuilder = new StringBuilder();

    if(isPhoneNumber(searchText)) {
      filterConditionStrBuilder.append(getOpenFilterString());
      appendPhoneNumberConditions(filterConditionStrBuilder, searchText);
      filterConditionStrBuilder.append(getCloseFilterString());
    } else {
      // Repeated spaces produce empty strings from split, and these are skipped below.
      String [] keywords = searchText.trim().split(" ");
      for(String keyword:keywords) {
        if(keyword.length() == 0) {
          continue;
        }
        filterConditionStrBuilder.append(getOpenFilterString());

        if(isPhoneNumber(keyword)) {
          appendPhoneNumberConditions(filterConditionStrBuilder, keyword);
        } else {
          // search the keyword in both phone and name fields
          for (FieldToSearch f : fieldsToSearchIfPhone) {
            // The surrounding % signs let the keyword match anywhere within the attribute value.
            filterConditionStrBuilder.append(getConditionString(f.getName(), "%" + keyword + "%"));
          }

          for (FieldToSearch f : fieldsToSearchIfName) {
            filterConditionStrBuilder.append(getConditionString(f.getName(), "%" + keyword + "%"));
          }
        }

        filterConditionStrBuilder.append(getCloseFilterString());
      }
    }

    return filterConditionStrBuilder.toString();
  }

  // Compose request to search on the digits in the number disregarding the formatting symbols in it
  // for eq. transforms +1555010 in to the %1%5%5%5%0%1%0% string for search using Like operator
  private void appendPhoneNumberConditions(StringBuilder filterCondition, String phoneNumber) {
    // Non-digits are dropped, so text without digits yields a lone %. One Like condition is added
    // per phone field, and name fields are not used.
    StringBuilder resultPhoneNumberLike = new StringBuilder();
    int len = phoneNumber.length();
    for (int i = 0; i < len; i++) {
      char ch = phoneNumber.charAt(i);
      if(Character.isDigit(ch)) {
        resultPhoneNumberLike.append('%');
        resultPhoneNumberLike.append(ch);
      }
    }
    resultPhoneNumberLike.append('%');

    for (FieldToSearch field : fieldsToSearchIfPhone) {
      String fieldName = field.getName();
      filterCondition.append(getConditionString(fieldName, resultPhoneNumberLike.toString()));
    }
  }


  public String getEntityName() {
    return entityName;
  }

  public String [] getAttributes() {
    return attributes;
  }

  /**
   * Each group opened here and closed by getCloseFilterString ORs the conditions inside it.
   */
  private String getOpenFilterString() {
    if(!authType.isCrm2013()) {
      return  "<ns4:Filter>" +
              "<ns4:Conditions>";
    } else {
      return  "<b:FilterExpression>" +
              "<b:Conditions>";
    }
  }

  private String getCloseFilterString() {
    if(!authType.isCrm2013()) {
      return  "</ns4:Conditions>" +
              "<ns4:FilterOperator>Or</ns4:FilterOperator>" +
              "<ns4:Filters />" +
              "</ns4:Filter>";
    } else {
      return  "</b:Conditions>" +
              "<b:FilterOperator>Or</b:FilterOperator>" +
              "<b:Filters />" +
              "</b:FilterExpression>";
    }
  }

  /**
   * The value is inserted as given; it relies on the escaping done in the constructor.
   */
  private String getConditionString(String attributeName, String value) {
    if(!authType.isCrm2013()) {
      return  "<ns4:Condition>" +
              "<ns4:AttributeName>" + attributeName + "</ns4:AttributeName>" +
              "<ns4:Operator>Like</ns4:Operator>" +
              "<ns4:Values>" +
              "<ns4:Value xsi:type=\"xsd:string\">" + value + "</ns4:Value>" +
              "</ns4:Values>" +
              "</ns4:Condition>";
    } else {
      return  "<b:ConditionExpression>" +
              "<b:AttributeName>" + attributeName + "</b:AttributeName>" +
              "<b:Operator>Like</b:Operator>" +
              "<b:Values xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">" +
              "<d:anyType i:type=\"e:string\" xmlns:e=\"http://www.w3.org/2001/XMLSchema\">" + value + "</d:anyType>" +
              "</b:Values>" +
              "</b:ConditionExpression>";
    }
  }

  /**
   * For example, (555)?12 becomes %555%_12 before escaping. Null gives an empty string, which
   * makes composeSearchCriteria return an empty string.
   */
  private static String prepareStringToSearch(String input) {
      if(input != null) {
        // _, ? is one character. can be replaced by underscore = _
        String percentReplaced = input.replaceAll("[()\\+\\*]", "%"); //Symbols which should be replaced by  %
        String wildcardsReplaced = percentReplaced.replaceAll("\\?", "_"); //Symbols which should be replaced by  _
        return XmlUtility.escapeForXML(wildcardsReplaced);
      }
    return "";
  }

  /**
   * Only lengths 5 to 17 inclusive qualify, and an all-digit string in that range counts without
   * the pattern: 12345 is accepted, 1234 is not.
   */
  private static boolean isPhoneNumber(String text) {
    int length = text.length();
    if(length < 5 || length > 17) {
      return false;
    } else if(!isOnlyDigits(text)) {
      return PHONE_NUMBER_PATTERN.matcher(text).find();
    } else {
      return true;
    }
  }

  private static boolean isOnlyDigits(String text) {
    int length = text.length();
    for(int i = 0; i < length; i++) {
      if(!Character.isDigit(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}
