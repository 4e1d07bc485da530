package com.dorrivan.dorrivan.realmmodels
